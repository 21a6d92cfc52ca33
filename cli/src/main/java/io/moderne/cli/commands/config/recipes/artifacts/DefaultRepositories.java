/*
 * Turns the three default-repository exclusion flags on or off as a group. Enable clears each flag
 * from the settings, and disable writes true to each. Both then print "Saved." directly rather
 * than through the ConfigCommand helpers.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigLookup;

import java.util.Arrays;
import java.util.List;

import picocli.CommandLine.Command;

/**
 * Switches the default recipe repositories (Maven, nuget.org and npmjs.org) on or off together.
 */
@Command(name = "default-repositories", header = "Enables or disables the default repositories that recipes are resolved from.", description = "The default repositories are used when no artifact repository is configured.",
        subcommands = {
                DefaultRepositories.Enable.class,
                DefaultRepositories.Disable.class
        }
)
public class DefaultRepositories extends StandardCommand {

    // The flags are negative ("no Maven Central" and so on), so true excludes that default
    // repository. Each call builds a new list of the same three lookups from the static config.
    static List<ConfigLookup<Boolean>> flags() {
        return Arrays.asList(config.getNoMavenCentralFeature(), config.getNoNugetOrgFeature(), config.getNoNpmJsOrg());
    }

    @Command(name = "enable", header = "Resolves recipes from the default repositories when no artifact repository is configured.", descriptionHeading = " ",
            description = {""}
    )
    static class Enable extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Enabling the default recipe repositories");
            // Setting null removes each flag rather than writing false, leaving the setting as if
            // it had never been configured.
            flags().forEach(flag -> flag.set(null));
            spec.commandLine().getOut().println("Saved.");
        }
    }

    @Command(name = "disable", header = "Resolves recipes only from the configured artifact repositories.", descriptionHeading = " ",
            description = {""}
    )
    static class Disable extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Disabling the default recipe repositories");
            // All three are set together; this command offers no way to exclude a single default
            // repository.
            flags().forEach(flag -> flag.set(true));
            spec.commandLine().getOut().println("Saved.");
        }
    }
}
