/*
 * Filters the installed marketplace recipes by a case-insensitive substring of either name or
 * display name. Each match is printed with its artifact coordinates, and the export command reuses
 * the same coordinate formatting.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.util.Locale;

import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "search", header = "Searches the recipes installed in the marketplace.",
        description = "Lists the recipes whose name or display name contains the text, ignoring case.")
public class Search extends StandardCommand {
    @CommandLine.Parameters(paramLabel = "TEXT", description = "The text to search for.")
    String text;

    @Override
    public void run() {
        // Both sides are lower-cased with Locale.ROOT, so matching does not change with the
        // default locale.
        String lower = text.toLowerCase(Locale.ROOT);
        for (RecipeMarketplace.InstalledRecipe r : new RecipeMarketplace().installed()) {
            // A recipe matching on both name and display name is still printed once, because the
            // two tests are joined in one condition.
            if (r.getName().toLowerCase(Locale.ROOT).contains(lower) || r.getDisplayName().toLowerCase(Locale.ROOT).contains(lower)) {
                spec.commandLine().getOut().println(r.getName() + " (" + r.getDisplayName() + ") from " + artifact(r));
            }
        }
    }

    /**
     * Builds group:artifact:version, dropping a blank group or version together with its colon.
     * For example, a blank group, artifact "rules" and version "1.0" give "rules:1.0".
     */
    static String artifact(RecipeMarketplace.InstalledRecipe r) {
        return (StringUtils.isBlank(r.getGroupId()) ? "" : r.getGroupId() + ":") + r.getArtifactId() +
               (StringUtils.isBlank(r.getVersion()) ? "" : ":" + r.getVersion());
    }
}
