/*
 * Rebuilds the local recipe marketplace in a fresh install directory from what the Moderne tenant
 * reports. A remote build process first installs the artifacts from the configured recipes
 * repository and reports progress back through a receiver port. Any failure it reports is held,
 * not thrown. The tenant is then queried over GraphQL for finished recipe deployments, and each
 * NuGet-group artifact is installed from the NuGet repository, with its failures collected. The
 * held and collected failures are merged into one CommandException, which is thrown only after the
 * marketplace index is saved.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.RemoteBuildRunner;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.NuPkg;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "sync",
        header = "Synchronizes the local CLI recipe marketplace with Moderne.",
        description = "Destroys all recipes in the local CLI marketplace and replaces them with the " +
                      "latest recipes available in Moderne. The recipes defined by these artifacts will " +
                      "then be available to run."
)
public class Sync extends StandardCommand {

    @Override
    @SneakyThrows
    public void run() {
        Tenant tenant = settings.getTenant().get();
        // requireNonNull makes a missing recipes endpoint fail here with a NullPointerException,
        // before any directory is created.
        ArtifactRepository repository = Objects.requireNonNull(settings.getRecipesArtifacts()
                .get().getEndpoint()).toArtifactRepository();

        try (IndentProgressBar bar = progressBar()) {
            // A random id gives each sync a directory of its own for the log and recipe.index
            // written below.
            Path installDir = RecipeMarketplace.installDir(IdGenerator.randomId());
            Path logFile = Links.touch(installDir.resolve("recipes.log"));

            bar.intermediateResult("Details of recipe artifact resolution will be written to " + Links.link(logFile, ConfigurationDirectory.dotModerne()));

            CommandException commandException = null;
            // The receiver must exist before the runner, because its port is passed to the
            // builder; the remote process reports progress to that port and the receiver feeds the
            // bar.
            RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(bar);
            RemoteBuildRunner runner = RemoteBuildRunner
                    .builder(installDir, logFile, receiver.getPort())
                    .withJvmArguments(settings.jvmArguments(null, null, null))
                    .build();
            // Boolean.FALSE.equals passes true only when the no-Maven-Central setting is
            // explicitly false; a null or true value passes false.
            runner.run(tenant, repository, Boolean.FALSE.equals(settings.getNoMavenCentralFeature().get()), installDir);
            try {
                // A remote build failure surfaces when the receiver is closed. It is turned into a
                // CommandException and kept, so the .NET installation below still runs.
                receiver.close();
            } catch (RemoteException e) {
                commandException = CommandException.builder(e.getMessage())
                        .suggest(e.getFixSuggestions().toArray(new String[0]))
                        .partialSuccess(e.isPartialSuccess())
                        .build();
            }

            RecipeMarketplace marketplace = new RecipeMarketplace();

            // From here the repository variable points at the NuGet recipes endpoint, with the
            // same null check.
            repository = Objects.requireNonNull(settings.getRecipesNugetArtifacts().get().getEndpoint()).toArtifactRepository();
            String deployedArtifactQuery = "query {\n" +
                             "  recipeDeployments(state: FINISHED) {\n" +
                             "    artifact {\n" +
                             "      groupId\n" +
                             "      artifactId\n" +
                             "      version\n" +
                             "      datedSnapshotVersion\n" +
                             "    }\n" +
                             "  }\n" +
                             "}";
            List<Throwable> errorTrackers = new ArrayList<>();
            int totalDotNetArtifacts = 0;

            // Each finished deployment becomes a GroupArtifactVersion built from its groupId,
            // artifactId and version; only group org.openrewrite.nuget, in any letter case, is
            // installed.
            for (GroupArtifactVersion gav : new GraphqlRequest(deployedArtifactQuery, "", tenant).responseValues(rv -> {
                Map<String, String> value = rv.get("artifact");
                return new GroupArtifactVersion(value.get("groupId"), value.get("artifactId"), value.get("version"));
            })) {
                if ("org.openrewrite.nuget".equalsIgnoreCase(gav.getGroupId())) {
                    totalDotNetArtifacts += 1;
                    bar.intermediateResult(String.format("%s %s:%s",
                            Icons.STEP, gav.getArtifactId(), gav.getVersion()));
                    bar.indent();
                    try {
                        NuPkg.Install.installRecipePackage(
                                gav,
                                repository,
                                logFile,
                                "sync",
                                installDir,
                                marketplace,
                                bar
                        );
                    } catch (Throwable e) {
                        // Any Throwable is caught, so one failing package does not stop the rest;
                        // the error is kept for the summary and the unindent below still runs.
                        errorTrackers.add(e);
                        bar.intermediateResult(String.format(
                                "%s Failed to sync artifact: %s",
                                Icons.FAILURE, e.getMessage()
                        ));
                    }
                    bar.unindent();
                }
            }

            // Only .NET failures fill this list, so a remote failure alone leaves the exception
            // built above as it is.
            if (!errorTrackers.isEmpty()) {
                boolean hasDotnet = true;
                Throwable cause = null;
                String message = null;
                // The loop stops at the first IllegalStateException, or else ends on the last
                // error, and that error supplies cause and message. hasDotnet turns false if any
                // error read up to that point reports a missing dotnet installation.
                for (Throwable t : errorTrackers) {
                    cause = t;
                    message = cause.getMessage();
                    if (message != null && message.contains("No dotnet installation found.")) {
                        hasDotnet = false;
                    }
                    // the first IllegalStateException is reported, otherwise the last error
                    if (t instanceof IllegalStateException) {
                        break;
                    }
                }

                List<String> suggestions = new ArrayList<>();
                boolean partialSuccess;
                // With no remote failure, .NET errors alone always count as partial success.
                if (commandException == null) {
                    partialSuccess = true;
                    suggestions.add("Examine the recipe installation log at " +
                            Links.link(logFile, ConfigurationDirectory.dotModerne()));
                    suggestions.add("Retry the recipe installation in case of a transient network error");
                } else {
                    cause = commandException.getCause();
                    message = commandException.getMessage();

                    // Some .NET artifacts succeeding also makes it partial: 1 failure among 3
                    // artifacts gives 1 < 3, true; with 2 of 2 failed, the remote value decides.
                    partialSuccess = commandException.isPartialSuccess() || errorTrackers.size() < totalDotNetArtifacts;
                    suggestions.addAll(commandException.getFixSuggestions());
                }

                if (!hasDotnet) {
                    suggestions.add("If .NET recipes are required, install the .NET SDK from " +
                            "https://dotnet.microsoft.com/en-us/download/dotnet");
                }
                // A missing dotnet installation is reported without a stack trace; a null message
                // keeps the stack.
                boolean showStack = message == null || !message.contains("No dotnet installation found.");

                commandException = CommandException.builder(message)
                        .cause(cause)
                        .suggest(suggestions.toArray(new String[0]))
                        .showStack(showStack)
                        .partialSuccess(partialSuccess)
                        .build();

            }

            // The index is saved before any exception is thrown, so recipe.index is written even
            // when the sync fails.
            marketplace.clear();
            marketplace.save(installDir.resolve("recipe.index"));
            if (commandException != null) {
                throw commandException;
            }
        }
    }
}
