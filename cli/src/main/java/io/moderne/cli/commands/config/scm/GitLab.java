/*
 * Keeps the deprecated gitlab commands working under two groups, base-url and base-urls. Both
 * groups act on the same GitLab base URL list in the global settings. Each command prints a notice
 * naming its scm replacement before calling the GlobalConfigCommand edit, show or delete helper.
 * The single-URL group has its own edit and reuses the show and delete commands of the list group.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.util.Collections;
import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "gitlab", header = "(DEPRECATED) Configures GitLab.", description = "Use @|bold mod config scm show|add|remove|@ in stead", subcommands = {GitLab.BaseUrl.class, GitLab.BaseUrls.class})
public class GitLab extends StandardCommand {

    // Edit here is the single-URL class, while delete and show are the BaseUrls classes, so both
    // groups share one show and one delete behaviour.
    @CommandLine.Command(name = "base-url",
            header = "(DEPRECATED) Configure the base URL.",
            description = "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead",
            subcommands = {BaseUrls.Delete.class, BaseUrl.Edit.class, BaseUrls.Show.class})
    @Deprecated
    public static class BaseUrl extends StandardCommand {
        @CommandLine.Command(name = "edit",
                header = "(DEPRECATED) Configure the base URL.",
                description = "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead")
        public static class Edit extends GlobalConfigCommand {
            /**
             * Exactly one positional URL is taken, and run wraps it in a singleton list so it fits
             * the list-valued setting.
             */
            @CommandLine.Parameters(index = "0", description = "The base URL to use when determining paths.")
            String baseUrl;

            @Override
            public void run() {
                printHeader("Configuring the base URL");
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Use ").bold().a("mod config scm add").boldOff().a(" instead.").toString());
                editValue(settings.getGitlabBaseUrls(), Collections.singletonList(baseUrl));
            }
        }
    }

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
             * Index * takes every positional argument, so several URLs can be set in one call.
             */
            @CommandLine.Parameters(index = "*", description = "The base URLs to use when determining paths.")
            List<String> baseUrls;

            @Override
            public void run() {
                printHeader("Configuring the base URLs");
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Use ").bold().a("mod config scm add").boldOff().a(" instead.").toString());
                editValue(settings.getGitlabBaseUrls(), baseUrls);
            }
        }

        @CommandLine.Command(name = "show",
                header = "(DEPRECATED) Displays the configured base URLs.")
        public static class Show extends GlobalConfigCommand {
            @Override
            public void run() {
                printHeader("Retrieving the configured base URL");
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Your GitLab base-URLs are automatically migrated. Use ").bold().a("mod config scm show").boldOff().a(" instead.").toString());
                // Set URLs are joined with single spaces; the empty-state message also points to
                // scm show, rendered in bold.
                showValue(settings.getGitlabBaseUrls(), Ansi.ansi().a("No base URL is configured. Use ").bold().a("mod config scm show").boldOff().a(" instead.").toString(), it -> String.join(" ", it));
            }
        }

        @CommandLine.Command(name = "delete",
                header = "(DEPRECATED) Removes base URL customization.")
        public static class Delete extends GlobalConfigCommand {
            @Override
            public void run() {
                printHeader("Removing the custom base URLs.");
                spec.commandLine().getOut().println(Ansi.ansi().a("(DEPRECATED) Use ").bold().a("mod config scm remove").boldOff().a(" instead.").toString());
                // Removes the whole GitLab list, whichever of the two groups invoked it.
                deleteValue(settings.getGitlabBaseUrls());
            }
        }
    }
}
