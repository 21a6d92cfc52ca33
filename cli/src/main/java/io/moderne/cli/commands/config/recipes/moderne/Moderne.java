/*
 * Groups the Sync subcommand under "moderne" and declares no members of its own.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne", header = "Installs the recipes that your Moderne tenant has deployed.", subcommands = Sync.class)
public class Moderne extends StandardCommand {
}
