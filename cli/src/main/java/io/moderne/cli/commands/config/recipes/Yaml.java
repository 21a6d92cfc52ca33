/*
 * Installs the declarative recipes of a YAML file into the marketplace. The file is copied into a
 * new install directory, and its recipe descriptors are read from that copy. They are staged under
 * an empty group and the file name, entries under those coordinates are uninstalled, and the
 * marketplace index is saved into the new directory. The command then reports how many recipes it
 * read.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.IdGenerator;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;

import lombok.SneakyThrows;

import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.config.YamlResourceLoader;

import picocli.CommandLine;

@CommandLine.Command(name = "yaml", header = "Adds the recipes of a declarative YAML file to the recipe marketplace in the CLI.",
        subcommands = Yaml.Install.class)
public class Yaml extends StandardCommand {

    @CommandLine.Command(name = "install", header = "Adds or updates the declarative recipes of a YAML file in the recipe marketplace.",
            description = "The recipes are recorded under the file's name, which @|bold mod config recipes jar delete|@ removes again.")
    public static class Install extends StandardCommand {
        @CommandLine.Parameters(paramLabel = "FILE", description = "A YAML file of declarative recipes.")
        Path file;

        @Override
        @SneakyThrows
        public void run() {
            printHeader("Installing recipes from a YAML file");
            // Each run uses a directory keyed by a newly generated id, and the file keeps only its
            // own file name inside it.
            Path installDir = RecipeMarketplace.installDir(IdGenerator.randomId());
            String name = file.getFileName().toString();
            Path copy = Files.copy(file, installDir.resolve(name));
            Collection<RecipeDescriptor> recipes;
            // Descriptors are parsed from the copy rather than the source, and the loader is given
            // the copy's URI. This ties the recipes to the installed file.
            try (InputStream in = Files.newInputStream(copy)) {
                recipes = new YamlResourceLoader(in, copy.toUri(), new Properties()).listRecipeDescriptors();
            }
            // The empty group and version, with the file name as artifact, are the coordinates
            // that the uninstall call below uses. Changing one side without the other breaks that
            // link.
            RecipeMarketplace.stage(installDir, "", name, "", recipes);
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // This runs on a fresh marketplace instance, after staging and before the index is
            // saved.
            marketplace.uninstall("", name);
            marketplace.save(installDir.resolve("recipe.index"));
            spec.commandLine().getOut().println("Installed " + recipes.size() + " recipes from " + name);
        }
    }
}
