package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;

/**
 * Provides subcommands for configuring the artifact repositories that recipes are resolved from.
 */
@Command(name = "artifacts", header = "Configures artifact repositories to resolve recipes from.", description = "Defaults to resolving recipes from Maven Central and Nexus Snapshots.",
        subcommands = {
                Artifactory.class,
                Artifacts.Show.class,
                DefaultRepositories.class,
                Maven.class,
                Nuget.class,
                NpmRegistry.class
        })
public class Artifacts extends StandardCommand {

    // Reads the recipe artifacts configuration and shows it with an empty name.
    @Command(name = "show", header = "Displays the recipe artifacts repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured recipe source");
            show(
                    config.getRecipesArtifacts(),
                    "",
                    as -> {
                        // The endpoint in use: Artifactory, else the Maven repository.
                        if (as.getEndpoint() == null) {
                            return Ansi.ansi().render("There is no currently configured recipe source.").toString();
                        }
                        return "Recipes are resolved from " + as.getEndpoint().getUrl();
                    }
            );
        }
    }
}
