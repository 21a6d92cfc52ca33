package io.moderne.cli.commands;

import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "build", header = "Builds the LSTs of every repository under a path.")
public class Build extends StandardCommand {
    @CommandLine.Parameters(index = "0", description = "A repository, or a directory that holds repositories.")
    Path path;

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
