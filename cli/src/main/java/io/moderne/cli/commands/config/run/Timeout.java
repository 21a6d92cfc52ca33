/*
 * Groups the edit, show and delete subcommands for the run timeout. Each subcommand reaches the
 * setting through the static runTimeout lookup on its parent command and passes it to the shared
 * ConfigCommand helpers.
 */
package io.moderne.cli.commands.config.run;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigLookup;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "timeout",
        header = "Configure the run timeout.",
        description = "Limits the amount of time the CLI will wait for a single execution of a recipe run.",
        subcommands = {Timeout.Delete.class, Timeout.Edit.class, Timeout.Show.class})
@AllArgsConstructor
public class Timeout extends StandardCommand {

    // All three subcommands read the setting through this one lookup, so changing it here changes
    // all of them.
    protected static ConfigLookup<Duration> runTimeout() {
        return settings.getRunTimeout();
    }

    @CommandLine.Command(name = "edit",
            header = "Configure the timeout for recipe runs.",
            description = "Limits the amount of time the CLI will wait for a single execution of a recipe run.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {
        @CommandLine.ParentCommand
        Timeout timeout;

        /**
         * picocli converts the positional argument to a Duration, so text that is not ISO-8601,
         * such as 90m, is rejected before run is called.
         */
        @CommandLine.Parameters(index = "0", description = "The duration of the timeout expressed as an ISO-8601 duration. " +
                "For example: 'PT1H' for one hour, 'PT30M' for 30 minutes, 'PT1H30M' for one hour and 30 minutes.")
        Duration duration;

        @Override
        public void run() {
            printHeader("Configuring the run timeout");
            editValue(timeout.runTimeout(), duration);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Restores the configured run timeout to the default value.")
    static public class Delete extends ConfigCommand {
        @CommandLine.ParentCommand
        Timeout timeout;

        @Override
        public void run() {
            printHeader("Removing the run timeout");
            // With the value deleted the default timeout applies again, which Show reports when
            // nothing is set.
            deleteValue(timeout.runTimeout());
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured run timeout.")
    static public class Show extends ConfigCommand {
        @CommandLine.ParentCommand
        Timeout timeout;

        @Override
        public void run() {
            printHeader("Retrieving the run timeout");
            // A set value prints in ISO-8601 form, so one hour and thirty minutes shows as
            // PT1H30M.
            showValue(timeout.runTimeout(), "No run timeout has been set. Using the default value.", Duration::toString);
        }
    }
}
