/*
 * Groups the recipe marketplace subcommands and defines two of its own. The list subcommand prints
 * one aligned line per artifact that the marketplace counts, followed by a bold total. The delete
 * subcommand clears the entire marketplace. Each command builds its own RecipeMarketplace instance
 * and calls a single query or action on it.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.artifacts.Artifacts;
import io.moderne.cli.commands.config.recipes.moderne.Moderne;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.util.Comparator;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine.Command;

@Command(name = "recipes", header = "Configures the recipe marketplace available to the CLI. Must be configured before you can run recipes.", description = "You must run the @|italic mod config moderne|@ command before running this command so " +
                                                                                                                                                       "that the CLI knows where to download recipes from.", subcommands = {Artifacts.class, Export.class, Jar.class, NuPkg.class, Npm.class, Moderne.class, Recipes.Delete.class, Recipes.List.class, Search.class, Yaml.class})
public class Recipes extends StandardCommand {

    @Command(name = "list", header = "List the artifacts that are contributing recipes to the marketplace.", descriptionHeading = " ",
            description = {""})
    public static class List extends StandardCommand {
        @Override
        public void run() {
            printHeader("Listing the artifacts currently contributing to the marketplace");
            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            // Maps each contributing artifact to the number of recipes it provides; when this map
            // is empty, a message is printed in place of a table.
            Map<ResolvedGroupArtifactVersion, Integer> byArtifact = recipeMarketplace.countByArtifact();
            if (byArtifact.isEmpty()) {
                spec.commandLine().getOut().println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
                return;
            }

            // Width of the longest label, measured as printed below, so the counts line up in one
            // column.
            int pivWidth = byArtifact.keySet().stream()
                    .map(gav -> (gav.getGroupId() == null || StringUtils.isBlank(gav.getGroupId()) ?
                            (StringUtils.isBlank(gav.getVersion()) ? gav.getArtifactId() : gav.getArtifactId() + ':' + gav.getVersion()) :
                            gav.toString()).length())
                    .max(Comparator.naturalOrder())
                    .orElse(0);

            for (Map.Entry<ResolvedGroupArtifactVersion, Integer> artifactCount : byArtifact.entrySet()) {
                ResolvedGroupArtifactVersion piv = artifactCount.getKey();
                // A blank or null group gives a short label: artifact Foo with version 1.0 prints
                // as Foo:1.0, and with a blank version as just Foo; otherwise the coordinate's
                // toString is used.
                String artifact = piv.getGroupId() == null || StringUtils.isBlank(piv.getGroupId()) ?
                        (StringUtils.isBlank(piv.getVersion()) ? piv.getArtifactId() : piv.getArtifactId() + ':' + piv.getVersion()) :
                        piv.toString();
                // The label is left-aligned and padded to pivWidth; the count is right-aligned in
                // five characters. With pivWidth 7, Foo:1.0 with 12 recipes prints as "Foo:1.0"
                // followed by three spaces and "   12 recipes".
                spec.commandLine().getOut().println(Ansi.ansi().render(String.format("%-" + pivWidth + "s   %5s recipes", artifact, artifactCount.getValue())));
            }

            // The total row is preceded by a blank line, uses the same layout with the label
            // Total, and sums every count in the map.
            spec.commandLine().getOut().println(Ansi.ansi().bold().render(String.format("%n%-" + pivWidth + "s   %5s recipes", "Total", byArtifact.values().stream().mapToInt(i -> i).sum())).boldOff());
        }

    }

    @Command(name = "delete", header = "Clear the whole recipe marketplace.", description = "No recipes will be available to run until they are installed again.")
    public static class Delete extends StandardCommand {

        @Override
        @SuppressWarnings("ResultOfMethodCallIgnored")
        public void run() {
            printHeader("Clearing the recipe marketplace");
            // Unlike the nupkg delete subcommand, which removes a single group and artifact pair,
            // this empties the marketplace in one call.
            new RecipeMarketplace().clear();
        }
    }
}
