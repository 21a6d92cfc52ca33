/*
 * Starts the mod command line program with picocli: main builds the command tree through
 * commandLine, runs it and exits with the status it returns. Parsing chooses a subcommand, and
 * execute runs the last one chosen. On status zero, execute then runs the post-run step of a
 * PostRecipeRunCommand that does not ask to skip it. An exception thrown while a command runs goes
 * to handle, which prints it and yields status 1.
 */
package io.moderne.cli;

import io.moderne.cli.commands.Build;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.Study;
import io.moderne.cli.commands.config.Config;
import io.moderne.cli.commands.git.PostRecipeRunCommand;

import java.io.PrintWriter;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * The start of the mod command line program.
 */
@CommandLine.Command(name = "mod",
        description = "Configures recipe sources and source code management, builds the lossless semantic trees (LSTs) of repositories and studies the data tables of recipe runs.",
        subcommands = {Config.class, Build.class, Study.class})
public class Mod extends StandardCommand {
    // inherited by every subcommand, unlike the description above
    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, scope = CommandLine.ScopeType.INHERIT, description = "Show this help message and exit.")
    boolean help;

    @CommandLine.Option(names = {"-V", "--version"}, versionHelp = true, scope = CommandLine.ScopeType.INHERIT, description = "Print version information and exit.")
    boolean version;

    public static void main(String[] args) {
        // Colour codes are enabled only when a console is attached, so output piped to a file
        // carries no escape sequences.
        Ansi.setEnabled(System.console() != null);
        System.exit(commandLine().execute(args));
    }

    public static CommandLine commandLine() {
        return new CommandLine(new Mod()).setExecutionExceptionHandler(Mod::handle).setExecutionStrategy(Mod::execute);
    }

    /**
     * Runs the chosen command, then the post-run step of a command that works on a recipe run.
     */
    private static int execute(CommandLine.ParseResult parseResult) {
        int status = new CommandLine.RunLast().execute(parseResult);
        // The last entry of the parse list is the most deeply nested subcommand, the same one
        // RunLast executed; for `mod build` that is the Build instance.
        Object command = parseResult.asCommandLineList().get(parseResult.asCommandLineList().size() - 1).getCommand();
        // Any non-zero status from the command means its post-run step never runs.
        if (status == 0 && command instanceof PostRecipeRunCommand && !((PostRecipeRunCommand) command).shouldSkipPostRun()) {
            ((PostRecipeRunCommand) command).postRun();
        }
        return status;
    }

    private static int handle(Exception e, CommandLine commandLine, CommandLine.ParseResult parseResult) {
        PrintWriter err = commandLine.getErr();
        if (e instanceof CommandException) {
            CommandException ce = (CommandException) e;
            err.println(Ansi.ansi().fgRed().a(ce.getMessage()).reset());
            for (String suggestion : ce.getFixSuggestions()) {
                err.println("  - " + suggestion);
            }
            // The cause is printed only when the exception asks for it, and then either as a full
            // stack trace or as its message alone.
            if (ce.getCause() != null && ce.isShowCause()) {
                if (ce.isShowStack()) {
                    ce.getCause().printStackTrace(err);
                } else {
                    err.println("Caused by: " + ce.getCause().getMessage());
                }
            }
        } else {
            e.printStackTrace(err);
        }
        err.flush();
        // Every exception ends in status 1, which main passes on to System.exit.
        return 1;
    }
}
