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
@CommandLine.Command(name = "mod", mixinStandardHelpOptions = true, scope = CommandLine.ScopeType.INHERIT,
        header = "Moderne command line: configure recipe sources, build LSTs and study recipe results.",
        subcommands = {Config.class, Build.class, Study.class})
public class Mod extends StandardCommand {

    public static void main(String[] args) {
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
        Object command = parseResult.asCommandLineList().get(parseResult.asCommandLineList().size() - 1).getCommand();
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
        return 1;
    }
}
