/*
 * Groups the Timeout subcommand under "run"; the class declares no members.
 */
package io.moderne.cli.commands.config.run;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "run", header = "Configures recipe runs.", subcommands = Timeout.class)
public class Run extends StandardCommand {
}
