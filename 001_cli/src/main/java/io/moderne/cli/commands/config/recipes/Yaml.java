package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "yaml")
public class Yaml extends StandardCommand {
    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
