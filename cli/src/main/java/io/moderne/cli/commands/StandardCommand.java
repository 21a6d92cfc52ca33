package io.moderne.cli.commands;

import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.ui.IndentProgressBar;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * Base of every command: the shared settings, the command's own spec, and the header and progress
 * bar that commands print with. A command without work of its own prints its usage.
 */
public class StandardCommand implements Runnable {
    protected static final GlobalConfig config = GlobalConfig.getInstance();
    protected static final GlobalConfig settings = config;

    @CommandLine.Spec
    protected CommandLine.Model.CommandSpec spec;

    @Override
    public void run() {
        spec.commandLine().usage(spec.commandLine().getOut());
    }

    protected void printHeader(String header) {
        spec.commandLine().getOut().println(Ansi.ansi().bold().a(header).boldOff().a("\n"));
    }

    protected IndentProgressBar progressBar() {
        return new IndentProgressBar(spec.commandLine().getOut());
    }
}
