/*
 * Keeps the deprecated bitbucket base-urls commands working. Each one prints a notice naming its
 * scm replacement, then edits, shows or deletes the Bitbucket base URL list in the global settings
 * through the GlobalConfigCommand helpers.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "bitbucket",
        header = "(DEPRECATED) Configures Bitbucket." ,
        description = "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead",
        subcommands = {Bitbucket.BaseUrls.class})
public class  Bitbucket extends StandardCommand {

    @CommandLine.Command(name = "base-urls",
            header = "(DEPRECATED) Configure the base URLs.",
            description = "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead",
            subcommands = {BaseUrls.Delete.class, BaseUrls.Edit.class, BaseUrls.Show.class})
    public static class BaseUrls extends StandardCommand {
        @CommandLine.Command(name = "edit",
                header = "(DEPRECATED) Configure one or more base URLs.",
                description = "")
        public static class Edit extends GlobalConfigCommand {

            /**
             * Index * collects every positional argument, so one call passes all the given URLs to
             * editValue together.
             */
            @CommandLine.Parameters(index = "*", description = "The base URLs to use when determining paths.")
            List<String> baseUrls;

            @Override
            public void run() {
                printHeader("Configuring the base URLs");
                // The notice is printed before the value is touched, so it appears even if
                // editValue fails.
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Use ").bold().a("mod config scm add").boldOff().a(" instead.").toString());
                editValue(settings.getBitbucketBaseUrls(), baseUrls);
            }
        }

        @CommandLine.Command(name = "show",
                header = "(DEPRECATED) Displays the configured base URLs.")
        public static class Show extends GlobalConfigCommand {
            @Override
            public void run() {
                printHeader("Retrieving the configured base URL");
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Your Bitbucket base-URLs are automatically migrated. Use ").bold().a("mod config scm show").boldOff().a(" instead.").toString());
                // The stored URLs print on one line joined by single spaces, so URLs a and b show
                // as a b.
                showValue(settings.getBitbucketBaseUrls(), "No base URL is configured.", it -> String.join(" ", it));
            }
        }

        @CommandLine.Command(name = "delete",
                header = "(DEPRECATED) Removes base URL customization.")
        public static class Delete extends GlobalConfigCommand {
            @Override
            public void run() {
                printHeader("Removing the custom base URLs.");
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Use ").bold().a("mod config scm remove").boldOff().a(" instead.").toString());
                // The whole Bitbucket list is deleted; this command cannot remove a single URL.
                deleteValue(settings.getBitbucketBaseUrls());
            }
        }
    }
}
