/*
 * Lists every recipe installed in the marketplace as one tab-separated line: artifact coordinates,
 * then recipe name. The lines go to the command's output stream, or into a file when one is named.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "export", header = "Exports the recipes installed in the marketplace.",
        description = "Writes one line per recipe: the artifact that supplies it and the recipe's name.")
public class Export extends StandardCommand {
    @CommandLine.Parameters(arity = "0..1", paramLabel = "FILE", description = "The file to write to. Standard output when omitted.")
    @Nullable
    Path file;

    @Override
    @SneakyThrows
    public void run() {
        // Coordinates come from Search.artifact, so a recipe with a blank group and version shows
        // only its artifact id, e.g. "rules\tMyRecipe".
        List<String> lines = new RecipeMarketplace().installed().stream()
                .map(r -> Search.artifact(r) + "\t" + r.getName())
                .collect(Collectors.toList());
        if (file == null) {
            lines.forEach(spec.commandLine().getOut()::println);
        } else {
            // Files.write with no options creates the file or truncates an existing one. It writes
            // each line followed by the platform line separator.
            Files.write(file, lines);
        }
    }
}
