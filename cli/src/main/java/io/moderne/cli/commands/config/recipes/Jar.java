/*
 * Defines the `jar` command group: its install subcommand resolves Maven coordinates and installs
 * their recipes into a new marketplace directory, and its delete subcommand removes a group and
 * artifact from the marketplace. Install handles each coordinate on its own. It parses and checks
 * the coordinate, then hands resolution to a separate build process that reports progress back
 * over a local port, and it records any failure by coordinate without stopping the loop. All
 * coordinates in one run share a single random id, install directory and log file, and the
 * marketplace index is written there only if at least one coordinate succeeded. Failures are
 * raised together at the end as one command error.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.RemoteBuildRunner;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "jar",
        header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.",
        subcommands = {
                Jar.Install.class,
                Jar.Delete.class
        }
)
public class Jar extends StandardCommand {

    @CommandLine.Command(name = "install",
            header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this artifact will then be available to run."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends StandardCommand {
        /**
         * Artifact ids that belong under org.openrewrite; the check below uses them only to reject
         * these ids when they are requested under org.openrewrite.recipe and to suggest the
         * corrected coordinate.
         */
        private static final List<String> coreArtifactIds = Arrays.asList(
                "rewrite-java",
                "rewrite-kotlin",
                "rewrite-groovy",
                "rewrite-properties",
                "rewrite-yaml",
                "rewrite-xml",
                "rewrite-json",
                "rewrite-core",
                "rewrite-hcl",
                "rewrite-maven",
                "rewrite-gradle",
                "rewrite-protobuf",
                "rewrite-ruby",
                "rewrite-python",
                "rewrite-javascript",
                "rewrite-csharp"
        );
        /**
         * Artifact ids that belong under org.openrewrite.recipe; the mirror check rejects them
         * when they are requested under org.openrewrite.
         */
        private static final List<String> recipeArtifactIds = Arrays.asList(
                "rewrite-static-analysis",
                "rewrite-java-security",
                "rewrite-java-dependencies",
                "rewrite-spring",
                "rewrite-quarkus",
                "rewrite-micronaut",
                "rewrite-launchdarkly",
                "rewrite-terraform",
                "rewrite-kubernetes",
                "rewrite-struts",
                "rewrite-hibernate",
                "rewrite-jenkins",
                "rewrite-circleci",
                "rewrite-github-actions",
                "rewrite-concourse",
                "rewrite-micrometer",
                "rewrite-migrate-java",
                "rewrite-testing-frameworks",
                "rewrite-docker"
        );
        /**
         * Picocli requires at least one coordinate, and each is installed separately, so one
         * malformed entry does not stop the others.
         */
        @CommandLine.Parameters(arity = "1..*", paramLabel = "GAV",
                description = "The group, artifact, and version of the artifact to install in the format groupId:artifactId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                              "The dependency will be resolved from the artifact source defined in @|bold mod config lsts artifacts|@")
        public List<String> gavs;

        /**
         * When set, its string form becomes the repository of every resolved coordinate in this
         * run; when absent, the repository is passed as null.
         */
        @CommandLine.Option(names = {"--repository-url", "--repository"},
                description = "The repository URL that the artifact will be resolved from.")
        public URI repository;

        @SneakyThrows
        @Override
        public void run() {
            printHeader("Installing recipes from a JAR artifact");
            // The store's endpoint is only dereferenced inside the per-coordinate try, so a
            // missing endpoint fails each coordinate separately instead of aborting the command
            // before the loop.
            ArtifactStore artifactStore = config.getRecipesArtifacts().get();
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // One id and one install directory serve every coordinate, so all successes share the
            // same log and the same saved index.
            String id = IdGenerator.randomId();
            Path installDir = RecipeMarketplace.installDir(id);
            // Insertion order makes the first entry the first coordinate that failed; a repeated
            // coordinate overwrites its earlier entry but keeps that entry's position.
            Map<String, Throwable> failures = new LinkedHashMap<>();
            // Set after any single success and never reset, so at the end it means at least one
            // coordinate installed.
            boolean partialSuccess = false;

            // One progress step per coordinate; the bar is closed before the failure summary below
            // is thrown.
            try (IndentProgressBar progressBar = progressBar().setMax(gavs.size())) {
                Path logPath = Links.touch(installDir.resolve("recipes.log"));
                progressBar.intermediateResult("Details of recipe artifact resolution will be written to " + Links.link(logPath, ConfigurationDirectory.dotModerne()));

                for (String gav : gavs) {
                    progressBar.intermediateResult(Icons.STEP + " " + gav);
                    progressBar.indent();
                    try {
                        LogUtils.logCommandInfo(logPath, new LinkedHashMap<String, Object>() {{
                            put("Installing recipe", gav);
                        }});
                        List<String> coordinates = new ArrayList<>(3);
                        // split drops trailing empty parts but keeps interior ones, so 'g:a:'
                        // yields two parts and gets LATEST, 'g::v' keeps an empty artifact id, and
                        // 'g:a:v:x' passes the size check with only its first three parts used.
                        Collections.addAll(coordinates, gav.split(":"));
                        // Example: 'org.openrewrite:rewrite-java' has two parts and gets LATEST
                        // appended; 'rewrite-java' alone has one part and is rejected with the
                        // usage message.
                        if (coordinates.size() < 3) {
                            if (coordinates.size() != 2) {
                                throw CommandException.builder(Ansi.ansi().render("The GAV parameter must be a two or three part coordinate like org.openrewrite:rewrite-java:LATEST"))
                                        .showStack(false)
                                        .build();
                            }
                            coordinates.add("LATEST");
                        }
                        // Coordinates are taken by position as group, artifact and version, after
                        // the optional repository.
                        ResolvedGroupArtifactVersion resolvedGav = new ResolvedGroupArtifactVersion(
                                repository == null ? null : repository.toString(),
                                coordinates.get(0),
                                coordinates.get(1),
                                coordinates.get(2),
                                null
                        );

                        // Core modules live under org.openrewrite, recipe modules under org.openrewrite.recipe
                        if (resolvedGav.getGroupId().equals("org.openrewrite.recipe") &&
                                coreArtifactIds.contains(resolvedGav.getArtifactId())) {
                            // Example: org.openrewrite.recipe:rewrite-java:LATEST is rejected with
                            // a suggestion to install org.openrewrite:rewrite-java:LATEST; like
                            // any other failure, it lands in the catch below and the loop
                            // continues.
                            throw CommandException.builder("This recipe has the wrong GAV coordinate.")
                                    .suggest(Ansi.ansi().render("Run @|bold mod config recipes jar install org.openrewrite:" + resolvedGav.getArtifactId() + ":" + resolvedGav.getVersion() + "|@").toString())
                                    .showStack(false)
                                    .build();
                        }
                        // Mirror case: org.openrewrite:rewrite-spring:LATEST is rejected with a
                        // suggestion to use the org.openrewrite.recipe group.
                        if (resolvedGav.getGroupId().equals("org.openrewrite") &&
                                recipeArtifactIds.contains(resolvedGav.getArtifactId())) {
                            throw CommandException.builder("This recipe has the wrong GAV coordinate.")
                                    .suggest(Ansi.ansi().render("Run @|bold mod config recipes jar install org.openrewrite.recipe:" + resolvedGav.getArtifactId() + ":" + resolvedGav.getVersion() + "|@").toString())
                                    .showStack(false)
                                    .build();
                        }

                        // The receiver gives the child build a local port to report progress to,
                        // and try-with-resources closes it whether installRecipes returns or
                        // throws.
                        try (RemoteProgressBarReceiver remoteProgressBarReceiver = new RemoteProgressBarReceiver(progressBar)) {
                            // Maven Central is allowed unless the no-Maven-Central setting is
                            // true; that setting and the store endpoint must both be non-null, or
                            // a NullPointerException fails this coordinate.
                            RemoteBuildRunner.builder(installDir, logPath, remoteProgressBarReceiver.getPort())
                                    .withJvmArguments(config.jvmArguments(null, null, null))
                                    .build()
                                    .installRecipes(resolvedGav, Objects.requireNonNull(artifactStore.getEndpoint()).toArtifactRepository(),
                                            !Objects.requireNonNull(config.getNoMavenCentralFeature().get()), id, installDir);
                        }
                        // Reached only when the child reported no failure: closing the receiver
                        // throws the failure it reported.
                        marketplace.uninstall(resolvedGav.getGroupId(), resolvedGav.getArtifactId());

                        progressBar.intermediateResult(Icons.SUCCESS + " Installed");
                        partialSuccess = true;
                    } catch (Throwable t) {
                        // Every failure is caught here so the loop goes on, including the
                        // CommandExceptions for malformed or misplaced coordinates; stack traces
                        // are logged for all failures except RemoteException.
                        failures.put(gav, t);
                        if (!(t instanceof RemoteException)) {
                            LogUtils.logStackTrace(logPath, "Failed to install", t);
                        }
                        progressBar.intermediateResult(Icons.FAILURE + " Failed to install");
                    } finally {
                        // Runs on success and failure alike, so indentation stays balanced and the
                        // bar advances exactly once per coordinate.
                        progressBar.unindent();
                        progressBar.step();
                    }
                }

                // When nothing succeeded, no index is written into the new install directory.
                if (partialSuccess) {
                    marketplace.save(installDir.resolve("recipe.index"));
                }
                progressBar.finish("Finished installing recipes");
            }

            if (!failures.isEmpty()) {
                // Only the first failure becomes the cause; the others were already reported per
                // coordinate on the progress bar and in the log.
                Map.Entry<String, Throwable> firstFailure = failures.entrySet().iterator().next();
                // Example: three failures give '3 recipe JARs failed to install...', and one gives
                // 'A recipe JAR...'; partialSuccess tells the caller whether any coordinate did
                // install.
                throw CommandException.builder((failures.size() == 1 ? "A recipe JAR" : failures.size() + " recipe JARs") +
                                               " failed to install. The exception for the failure " +
                                               "on " + firstFailure.getKey() + " is shown above.")
                        .cause(firstFailure.getValue())
                        .partialSuccess(partialSuccess)
                        .showCause(true)
                        .showStack(false)
                        .build();
            }
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "An artifact name or group and artifact name.")
        String artifact;

        @Override
        public void run() {
            printHeader("Removing recipes from the marketplace");
            GroupArtifact groupArtifact;
            // 'rewrite-spring' yields an empty group; 'org.openrewrite.recipe:rewrite-spring'
            // yields both parts; any parts after the second are ignored, and 'a:' splits to one
            // part and is treated as a bare artifact.
            String[] gavParts = artifact.split(":");
            if (gavParts.length == 1) {
                groupArtifact = new GroupArtifact("", gavParts[0]);
            } else {
                groupArtifact = new GroupArtifact(gavParts[0], gavParts[1]);
            }

            RecipeMarketplace marketplace = new RecipeMarketplace();
            // Unlike install, nothing is saved afterward; this uninstall call on a new marketplace
            // instance is the command's whole effect.
            marketplace.uninstall(groupArtifact.getGroupId(), groupArtifact.getArtifactId());
        }
    }
}
