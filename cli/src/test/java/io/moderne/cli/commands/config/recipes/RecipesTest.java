/*
 * Tests installing, listing, replacing and deleting recipe JARs. The repository they resolve from
 * is a Maven layout written on disk under the temporary home. artifact writes a POM and a JAR for
 * g:a at a given version. The JAR holds one YAML recipe per name, and the settings file turns
 * Maven Central off and names the on-disk repository by its file URI. mod clears only the output
 * buffer, so errors build up across calls.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.Mod;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.assertj.core.api.Assertions.assertThat;

class RecipesTest {
    @TempDir
    Path home;
    /**
     * Read when the test instance is created, before the test changes the property, so restoreHome
     * can put it back.
     */
    private final String userHome = System.getProperty("user.home");
    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void installListReplaceDelete() throws IOException {
        System.setProperty("user.home", home.toString());
        Path repo = home.resolve("repo");
        // Version 1.0 declares one recipe and 2.0 declares two, so the counts in the list output
        // show which version is installed.
        artifact(repo, "1.0", "g.One");
        artifact(repo, "2.0", "g.One", "g.Two");
        Files.createDirectories(home.resolve(".moderne/cli"));
        Files.writeString(home.resolve(".moderne/cli/moderne.json"), "{\"feature.noMavenCentral\": true, \"recipes.artifacts\": " +
                "{\"other\": {\"type\": \"MavenRepository\", \"url\": \"" + repo.toUri() + "\"}}}");

        // Of three coordinates, one has a single part and one does not exist, so two fail and the
        // exit code is 1. The valid g:a:1.0 is still installed, as the list at the end of the next
        // step shows.
        assertThat(mod("config", "recipes", "jar", "install", "onlyonepart", "g:missing:1.0", "g:a:1.0")).isEqualTo(1);
        assertThat(err.toString()).contains("2 recipe JARs failed to install", "two or three part coordinate");
        assertThat(mod("config", "recipes", "list")).isZero();
        // " +" lets the list pad the columns with any number of spaces.
        assertThat(out.toString()).containsPattern("g:a:1.0 +1 recipes");

        assertThat(mod("config", "recipes", "jar", "install", "g:a:2.0")).isZero();
        assertThat(mod("config", "recipes", "list")).isZero();
        // Installing 2.0 replaces 1.0 instead of listing both versions.
        assertThat(out.toString()).containsPattern("g:a:2.0 +2 recipes").doesNotContain("g:a:1.0");

        // Deleting takes group and artifact only, with no version.
        assertThat(mod("config", "recipes", "jar", "delete", "g:a")).isZero();
        assertThat(mod("config", "recipes", "list")).isZero();
        assertThat(out.toString()).contains("No recipes are currently installed");
    }

    private int mod(String... args) {
        // Only out is cleared. err keeps every message, which the check for failed installs relies
        // on.
        out.getBuffer().setLength(0);
        CommandLine commandLine = Mod.commandLine();
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(err));
        return commandLine.execute(args);
    }

    private static void artifact(Path repo, String version, String... recipes) throws IOException {
        // Follows the Maven layout group/artifact/version, with files named artifact-version.pom
        // and artifact-version.jar.
        Path dir = Files.createDirectories(repo.resolve("g/a/" + version));
        Files.writeString(dir.resolve("a-" + version + ".pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>" +
                "<artifactId>a</artifactId><version>" + version + "</version></project>");
        StringBuilder yaml = new StringBuilder();
        for (String recipe : recipes) {
            // Each recipe is its own YAML document, opened by "---", whose name and display name
            // are the given string and whose recipe list runs one ChangeText.
            yaml.append("---\ntype: specs.openrewrite.org/v1beta/recipe\nname: ").append(recipe).append("\ndisplayName: ")
                    .append(recipe).append("\nrecipeList:\n  - org.openrewrite.text.ChangeText:\n      toText: hi\n");
        }
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("a-" + version + ".jar")))) {
            // The recipe YAML is placed under META-INF/rewrite/ inside the JAR.
            jar.putNextEntry(new JarEntry("META-INF/rewrite/x.yml"));
            jar.write(yaml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
