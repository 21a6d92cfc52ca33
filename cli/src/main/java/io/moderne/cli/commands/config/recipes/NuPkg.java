/*
 * Installs NuGet recipe packages into the CLI recipe marketplace and removes them again. Install
 * reads each packageId[:version] argument and turns it into a coordinate under a fixed group. It
 * then resolves the package through a .NET remoting engine against a single repository and hands
 * the result to the marketplace along with a job-specific recipe.index path. A failure on one
 * package is logged and the loop moves on. Once the progress bar is closed, any failures become
 * one CommandException whose cause is the first failure. Delete splits its argument into a group
 * and artifact pair and uninstalls that pair.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RemoteRecipeResolver;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.csharp.DotNetRemotingServerEngine;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "nupkg", header = "Adds or updates a package that contains recipes that should be added to the recipe marketplace in the CLI.", description = "The recipes defined by this package will then be available to run.", subcommands = {NuPkg.Install.class, NuPkg.Delete.class})
public class NuPkg extends StandardCommand {

    @Command(name = "install", header = "Adds or updates a package that contains recipes that should be added to the recipe marketplace in the CLI.", description = "The recipes defined by this package will then be available to run.")
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Install extends StandardCommand {

        @Parameters(arity = "1..*", paramLabel = "PIV", description = "The package id, and version of the package to install in the format packageId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                                                                       "The dependency will be resolved from the package source defined in @|bold mod config lsts artifacts|@")
        public List<String> pivs;

        @Option(names = {"--repository-url", "--repository"}, description = "The repository URL that the package will be resolved from.")
        public URI repository;

        @Override
        @SneakyThrows
        @SuppressWarnings({"unused", "ConstantValue", "RedundantSuppression"})
        public void run() {
            printHeader("Installing recipes from a nuget package");

            // Packages resolve from the repository URL option, else from the configured Nuget
            // repository. If neither is given, requireNonNull throws a NullPointerException
            // before any progress is shown.
            ArtifactStore as = config.getRecipesNugetArtifacts().get();
            // The option wins over configuration, so the configured store is only consulted when
            // no URL was passed.
            ArtifactRepository resolvedRepo = repository != null ? new ArtifactRepository(repository.toString(), null, null, false) :
                    Objects.requireNonNull(as.getRepository()).toArtifactRepository();

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            // A fresh job id per run gives every run its own install directory, so the recipes.log
            // and recipe.index of different runs never mix.
            String jobId = IdGenerator.randomId();
            Path installProgressDir = RecipeMarketplace.installDir(jobId);

            // Keyed by the argument as typed and kept in insertion order, so the first entry is
            // the first package that failed; a duplicate argument that fails twice keeps only its
            // later exception.
            Map<String, Throwable> failedNupkgs = new LinkedHashMap<>();
            // Becomes true as soon as any package installs; it decides whether the index is saved
            // and is passed on to the final exception.
            boolean partialSuccess = false;
            // The bar's maximum is the number of arguments; because step() sits in the finally
            // block, the bar reaches that maximum even when every package fails.
            try (IndentProgressBar progressBar = progressBar().setMax(pivs.size())) {
                Path log = Links.touch(installProgressDir.resolve("recipes.log"));
                progressBar.intermediateResult("Details of recipe package resolution will be written to " +
                        Links.link(log, ConfigurationDirectory.dotModerne()));
                for (String piv : pivs) {
                    progressBar.intermediateResult(Icons.STEP + " " + piv);
                    progressBar.indent();

                    try {
                        LogUtils.logCommandInfo(log, new LinkedHashMap<String, Object>() {{
                            put("Installing recipe", piv);
                        }});

                        List<String> parts = new ArrayList<>(2);
                        // Splitting "rewrite.java" gives one part, which becomes
                        // rewrite.java:LATEST below; ":" splits to no parts and is rejected; any
                        // parts after the second are ignored. The list is mutable so that LATEST
                        // can be appended.
                        Collections.addAll(parts, piv.split(":"));

                        if (parts.size() < 2) {
                            if (parts.size() == 1) {
                                parts.add("LATEST");
                            } else {
                                throw CommandException.builder(Ansi.ansi()
                                                .render("The PIV parameter must be a one or two part coordinate like rewrite.java:LATEST"))
                                        .showStack(false)
                                        .build();
                            }
                        }

                        // The group is always org.openrewrite.nuget, so only the package id and
                        // version come from the argument.
                        GroupArtifactVersion gav = new GroupArtifactVersion("org.openrewrite.nuget", parts.get(0), parts.get(1));
                        installRecipePackage(gav, resolvedRepo, log, jobId, installProgressDir, recipeMarketplace, progressBar);
                        progressBar.intermediateResult(Icons.SUCCESS + " Installed");
                        partialSuccess = true;
                    } catch (Throwable t) {
                        failedNupkgs.put(piv, t);
                        // RemoteException failures are recorded and reported, but their stack
                        // trace is not written to the log.
                        if (!(t instanceof RemoteException)) {
                            LogUtils.logStackTrace(log, "Failed to install", t);
                        }
                        progressBar.intermediateResult(Icons.FAILURE + " Failed to install");
                    } finally {
                        progressBar.unindent();
                        progressBar.step();
                    }
                }

                if (partialSuccess) {
                    // The index is only written when at least one package installed, so a run
                    // where everything failed leaves no recipe.index behind.
                    recipeMarketplace.save(installProgressDir.resolve("recipe.index"));
                }

                progressBar.finish("Finished installing recipes");
            }

            // This check runs after the try-with-resources block, so the progress bar is already
            // closed before the error is raised.
            if (!failedNupkgs.isEmpty()) {
                Map.Entry<String, Throwable> failure = failedNupkgs.entrySet().iterator().next();
                // With three failures the message begins "3 recipe NuPKGs failed to install"; only
                // the first failure's exception becomes the cause.
                throw CommandException.builder((failedNupkgs.size() == 1 ? "A recipe NuPKG" : failedNupkgs.size() + " recipe NuPKGs") + " failed to install. The exception for the failure on " + failure.getKey() + " is shown above.")
                        .cause(failure.getValue())
                        .partialSuccess(partialSuccess)
                        .showCause(true)
                        .build();
            }
        }

        /**
         * Resolves one package and registers its recipes in the marketplace; run calls it once per
         * argument, and it reads the timeout and nuget.org settings from the static config. Any
         * exception escapes to the caller, which records it against that argument.
         */
        @SneakyThrows
        public static void installRecipePackage(GroupArtifactVersion gav, ArtifactRepository resolvedRepo, Path log, String jobId, Path installProgressDir, RecipeMarketplace recipeMarketplace, IndentProgressBar progressBar) {
            Duration timeout = config.getDotnetBuildTimeout().get();
            Path nugetPackagesFolder = ConfigurationDirectory.dotModerne().resolve("nupkg-cache");
            // Packages are cached under the .moderne directory in nupkg-cache, shared across jobs;
            // the directory is created if it is not there yet.
            FileUtils.createDirectoriesIfNotExists(nugetPackagesFolder);
            // dotnet.log is placed next to the recipes.log that was passed in, which puts it
            // inside the same job directory.
            Path logFilePath = log.getParent().resolve("dotnet.log");
            // The fourth argument is the negation of the no-nuget-org setting, which must be set
            // or requireNonNull throws. The engine is passed as a factory: it uses the configured
            // dotnet installation, else the first installed one, else throws
            // IllegalStateException.
            InstallableRemotingRecipe remote = RemoteRecipeResolver.resolve(gav, Collections.singletonList(resolvedRepo), true, !Objects.requireNonNull(config.getNoNugetOrgFeature().get()), () ->
                    DotNetRemotingServerEngine.create(
                            DotNetRemotingServerEngine.Config.builder()
                                    .dotnetExecutable(DotNetInstallation.configured(null)
                                            .orElseGet(() -> DotNetInstallation.installed(null).stream().findFirst()
                                                    .orElseThrow(() -> new IllegalStateException("No dotnet installation found.")))
                                            .getExecutable().toString())
                                    .extractedDotnetBinaryDir(ConfigurationDirectory.dotModerne().resolve("rewrite-remote-csharp"))
                                    .nugetPackagesFolder(nugetPackagesFolder.toAbsolutePath().toString())
                                    .logFilePath(logFilePath.toString())
                                    // NOTE: Long#min to deal with integer overflow
                                    .timeoutInMilliseconds((int) Long.min(Integer.MAX_VALUE, timeout.toMillis()))
                                    .build()));

            // The engine's own log is appended to recipes.log so that one file holds all details
            // for the job; if the engine wrote no log, nothing is copied.
            if (Files.exists(logFilePath)) {
                Files.write(log, Files.readAllBytes(logFilePath), StandardOpenOption.APPEND);
            }

            recipeMarketplace.installNupkg(gav, remote, jobId, installProgressDir.resolve("recipe.index"));
            recipeMarketplace.uninstall(gav.getGroupId(), gav.getArtifactId());

            // The count reported is the number of recipes the resolved package exposes.
            progressBar.intermediateResult(String.format("Found %d recipes", remote.getRecipes().size()));
        }
    }

    @Command(name = "delete", header = "Removes a package supplying recipes to the marketplace.", description = "The recipes defined by this package will then no longer be available to run.")
    public static class Delete extends StandardCommand {
        @Parameters(description = "An package id.")
        String artifact;

        @Override
        public void run() {
            printHeader("Removing recipes from the marketplace");

            // "a:b" becomes group a and artifact b, while a bare "pkg" becomes artifact pkg with
            // an empty group; parts after the second are ignored.
            String[] parts = artifact.split(":");
            GroupArtifact gav = parts.length == 1 ?
                    new GroupArtifact("", parts[0]) : new GroupArtifact(parts[0], parts[1]);
            new RecipeMarketplace().uninstall(gav.getGroupId(), gav.getArtifactId());
        }
    }
}
