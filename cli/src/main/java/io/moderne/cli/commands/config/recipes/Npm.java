/*
 * Defines a hidden `npm` command group that installs recipes from npm packages into a new
 * marketplace directory and uninstalls them by package name. Install picks one registry up front.
 * Then, for each package, it parses an optional scope and version and resolves the package through
 * a JavaScript remoting engine started on a local Node.js installation. It records the recipes it
 * finds in the marketplace under a fixed group. Every package in a run shares one id, install
 * directory and log file; failures are collected per package without stopping the loop, and the
 * index is saved only after at least one success.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RemoteRecipeResolver;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.javascript.JavaScriptRemotingServerEngine;

import picocli.CommandLine;

@CommandLine.Command(name = "npm",
        header = "Adds or updates an npm package that contain recipes that should be added to the recipe marketplace in the CLI.",
        description = "Allows installing and deleting recipes from npm packages.",
        subcommands = {
                Npm.Install.class,
                Npm.Uninstall.class
        },
        hidden = true
)
public class Npm extends StandardCommand {

    @CommandLine.Command(name = "install",
            header = "Adds or updates an npm package that contain recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this npm package will then be available to run."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends StandardCommand {

        @CommandLine.Parameters(arity = "1..*", paramLabel = "PACKAGE[@VERSION]",
                description = "The npm package name with an optional version in the format package@version. If no version is specified, 'latest' is used by default.\n" +
                        "The package will be resolved from the npm registry configured in @|bold mod config recipes npm|@")
        public List<String> packages;

        /**
         * When set, it replaces the configured store's endpoint for every package, with the
         * remaining repository constructor arguments passed as null, null and false.
         */
        @CommandLine.Option(names = {"--registry-url", "--registry"},
                description = "The registry URL that the package will be resolved from.")
        public URI registry;

        @SneakyThrows
        @Override
        public void run() {
            printHeader("Installing recipes from npm packages");
            ArtifactStore artifactStore = config.getRecipesNpmArtifacts().get();
            // Resolved once, before the loop and outside the per-package catch: the registry URL
            // option, else the selected store. If neither is given, the whole command fails before
            // any package is tried.
            ArtifactRepository repository = registry != null ? new ArtifactRepository(registry.toString(), null, null, false) :
                    Objects.requireNonNull(artifactStore.getEndpoint()).toArtifactRepository();
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // One id and install directory for the whole run, so every installed package writes to
            // the same index and log.
            String id = IdGenerator.randomId();
            Path installDir = RecipeMarketplace.installDir(id);
            // Keeps failure order so the summary names the first package that failed; a repeated
            // package keeps its first position but its latest exception.
            Map<String, Throwable> failures = new LinkedHashMap<>();
            boolean partialSuccess = false;

            try (IndentProgressBar progressBar = progressBar().setMax(packages.size())) {
                Path logPath = Links.touch(installDir.resolve("recipes.log"));
                progressBar.intermediateResult("Details of recipe package resolution will be written to " + Links.link(logPath, ConfigurationDirectory.dotModerne()));

                for (String pkg : packages) {
                    progressBar.intermediateResult(Icons.STEP + " " + pkg);
                    progressBar.indent();
                    try {
                        LogUtils.logCommandInfo(logPath, new LinkedHashMap<String, Object>() {{
                            put("Installing recipe", pkg);
                        }});

                        // Parse package@version
                        String groupId = "";
                        String packageName;
                        String version;

                        if (pkg.startsWith("@")) {
                            groupId = pkg.substring(0, pkg.indexOf("/")) + "/";
                            String packageAndVersion = pkg.substring(pkg.indexOf("/") + 1);
                            String[] parts = packageAndVersion.split("@", 2);
                            packageName = parts[0];
                            version = parts.length > 1 ? parts[1] : "latest";
                        } else {
                            String[] pkgParts = pkg.split("@", 2);
                            packageName = pkgParts[0];
                            version = pkgParts.length > 1 ? pkgParts[1] : "latest";
                        }

                        try (RemoteProgressBarReceiver remoteProgressBarReceiver = new RemoteProgressBarReceiver(progressBar)) {
                            // Read again for each package from global config; it is capped at
                            // Integer.MAX_VALUE milliseconds below so the int passed to the engine
                            // cannot overflow.
                            Duration typeReflectionFileGenerationTimeout = GlobalConfig.getInstance().getNodeBuildTimeout().get();
                            Path npmCacheDir = ConfigurationDirectory.dotModerne().resolve("npm-cache");
                            // The mkdirs result is ignored, so an already existing cache directory
                            // is accepted.
                            npmCacheDir.toFile().mkdirs();

                            // Every npm package uses the fixed group org.openrewrite.npm, and the
                            // artifact id carries the scope, for example '@scope/pkg'.
                            GroupArtifactVersion gav = new GroupArtifactVersion("org.openrewrite.npm", groupId + packageName, version);

                            // The resolver gets only the single repository chosen before the loop,
                            // and npmjs.org is allowed unless the no-npmjs setting is true. The
                            // engine is passed as a supplier, so Node.js is looked up only if the
                            // resolver calls it: the configured installation first, else the first
                            // installed one, else an IllegalStateException.
                            InstallableRemotingRecipe installableRemotingRecipe = RemoteRecipeResolver.resolve(
                                    gav,
                                    Collections.singletonList(repository),
                                    true,
                                    !Objects.requireNonNull(config.getNoNpmJsOrg().get()),
                                    () -> JavaScriptRemotingServerEngine.create(JavaScriptRemotingServerEngine.Config.builder()
                                            .nodeExecutable(NodeInstallation.configured(null)
                                                    .orElseGet(() -> NodeInstallation.installed(null).stream().findFirst()
                                                            .orElseThrow(() -> new IllegalStateException("No Node.js installation found.")))
                                                    .getNodeExecutable().toString())
                                            .extractedPackageJsonDir(ConfigurationDirectory.dotModerne().resolve("rewrite-remote-javascript"))
                                            .nodePackagesFolder(npmCacheDir.toAbsolutePath().toString())
                                            .logFilePath(logPath.toString())
                                            .timeoutInMilliseconds((int) Long.min(Integer.MAX_VALUE, typeReflectionFileGenerationTimeout.toMillis()))
                                            .build())
                            );

                            // The same index path is passed here and to the save after the loop.
                            marketplace.installNpm(gav, installableRemotingRecipe, id, installDir.resolve("recipe.index"));

                            // Called only after installNpm returned normally, on the same group
                            // and artifact id that were just installed.
                            marketplace.uninstall(gav.getGroupId(), gav.getArtifactId());
                            progressBar.intermediateResult(String.format("Found %d recipes", installableRemotingRecipe.getRecipes().size()));

                        } catch (Exception e) {
                            // Every exception from this block, checked or not, is wrapped, so the
                            // outer catch records the wrapper; because the wrapper is never a
                            // RemoteException, its stack trace is always logged.
                            throw new RuntimeException(e);
                        }

                        progressBar.intermediateResult(Icons.SUCCESS + " Installed");
                        partialSuccess = true;
                    } catch (Throwable t) {
                        // Recording by the raw package string keeps the summary's wording
                        // identical to what the user typed.
                        failures.put(pkg, t);
                        if (!(t instanceof RemoteException)) {
                            LogUtils.logStackTrace(logPath, "Failed to install", t);
                        }
                        progressBar.intermediateResult(Icons.FAILURE + " Failed to install");
                    } finally {
                        // Runs on every path, keeping indentation balanced and one progress step
                        // per package.
                        progressBar.unindent();
                        progressBar.step();
                    }
                }

                // If no package succeeded, no index is written to the new install directory.
                if (partialSuccess) {
                    marketplace.save(installDir.resolve("recipe.index"));
                }
                progressBar.finish("Finished installing recipes");
            }

            if (!failures.isEmpty()) {
                // Only the first failure becomes the cause of the summary; the rest appear per
                // package above and in the log.
                Map.Entry<String, Throwable> firstFailure = failures.entrySet().iterator().next();
                // Example: two failures give '2 npm packages failed to install...'; partialSuccess
                // tells the caller whether any package was installed.
                throw CommandException.builder((failures.size() == 1 ? "An npm package" : failures.size() + " npm packages") +
                                " failed to install. The exception for the failure " +
                                "on " + firstFailure.getKey() + " is shown above.")
                        .cause(firstFailure.getValue())
                        .partialSuccess(partialSuccess)
                        .showCause(true)
                        .build();
            }
        }
    }

    @CommandLine.Command(name = "uninstall",
            header = "Removes an npm package supplying recipes from the marketplace.",
            description = "The recipes defined by this npm package will then no longer be available to run."
    )
    public static class Uninstall extends StandardCommand {
        @CommandLine.Parameters(description = "An npm package name.")
        String packageName;

        @Override
        public void run() {
            printHeader("Removing recipes from the marketplace");

            RecipeMarketplace marketplace = new RecipeMarketplace();
            // The group is always empty, and the argument is passed unchanged as the artifact id,
            // with no @version parsing.
            marketplace.uninstall("", packageName);
        }
    }
}
