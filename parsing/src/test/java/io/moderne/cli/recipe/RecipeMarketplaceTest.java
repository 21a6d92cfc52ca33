/*
 * Redirects user.home to a temporary directory for each test and restores it afterwards. It
 * installs four artifacts, three saved and one only staged, and checks that uninstall and clear
 * spare what is staged.
 */
package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.text.ChangeText;

import static org.assertj.core.api.Assertions.assertThat;

class RecipeMarketplaceTest {
    @TempDir
    Path home;
    /**
     * Captured when the test instance is created, before the test changes it, so restoreHome can
     * put it back.
     */
    private final String userHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void uninstallAndClearLeaveStagedRecipes() {
        System.setProperty("user.home", home.toString());
        RecipeMarketplace marketplace = new RecipeMarketplace();
        install("g", "a", "1", true);
        install("h", "a", "1", true);
        install("g", "b", "1", true);
        // Staged but never saved, like an install still in progress.
        Path running = install("g", "a", "2", false);

        // A blank group removes artifact a from both g and h.
        marketplace.uninstall("", "a");
        assertThat(artifacts(marketplace)).containsExactly("g:b:1");

        marketplace.clear();
        // clear deleted every index but left this staged file, so the save indexes g:a:2 alone.
        marketplace.save(running.resolve("recipe.index"));
        assertThat(artifacts(marketplace)).containsExactly("g:a:2");
    }

    private static Path install(String group, String artifact, String version, boolean save) {
        // Joining the coordinates gives each install its own directory, e.g. ga1.
        Path dir = RecipeMarketplace.installDir(group + artifact + version);
        RecipeMarketplace.stage(dir, group, artifact, version, List.of(new ChangeText("x").getDescriptor()));
        if (save) {
            new RecipeMarketplace().save(dir.resolve("recipe.index"));
        }
        return dir;
    }

    private static List<String> artifacts(RecipeMarketplace marketplace) {
        // Keys print as group:artifact:version, the form the assertions compare against.
        return marketplace.countByArtifact().keySet().stream().map(Object::toString).toList();
    }
}
