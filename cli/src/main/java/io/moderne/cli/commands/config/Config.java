/*
 * Groups the recipes, run and SCM settings commands under one `config` command. It declares no
 * members of its own.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.Recipes;
import io.moderne.cli.commands.config.run.Run;
import io.moderne.cli.commands.config.scm.Scm;

import picocli.CommandLine;

@CommandLine.Command(name = "config", header = "Configures the CLI.", subcommands = {Recipes.class, Run.class, Scm.class})
public class Config extends StandardCommand {
}
