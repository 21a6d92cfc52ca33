/*
 * Tests ConfigLookup precedence for the run timeout: a repository's .moderne/moderne.json wins
 * over the global value, and the global value wins over the one-hour default. It also tests that a
 * leading "~" in the Maven settings path resolves against user.home. Each test points user.home at
 * a temporary directory, and restoreHome puts back the value read when the instance was created.
 */
package io.moderne.cli.config;

import io.moderne.cli.Repository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class ConfigLookupTest {
    private final String userHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void repositoryValueWinsOverGlobalWhichWinsOverDefault(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        ConfigLookup<Duration> timeout = GlobalConfig.getInstance().getRunTimeout();
        // Creates repo/.moderne, then takes its parent, so repoDir is the repository root.
        Path repoDir = Files.createDirectories(home.resolve("repo/.moderne")).getParent();
        Repository repository = new Repository(repoDir);
        // With nothing configured anywhere, the default of one hour applies.
        assertThat(timeout.get(repository)).isEqualTo(Duration.ofHours(1));

        // set stores the global value, and the repository falls back to it.
        timeout.set(Duration.ofMinutes(5));
        assertThat(timeout.get(repository)).isEqualTo(Duration.ofMinutes(5));

        Files.writeString(repoDir.resolve(".moderne/moderne.json"), "{\"run.timeout\": \"PT7M\"}");
        // The repository file now overrides the global value for this repository, while get() with
        // no repository still returns the global 5 minutes.
        assertThat(timeout.get(repository)).isEqualTo(Duration.ofMinutes(7));
        assertThat(timeout.get()).isEqualTo(Duration.ofMinutes(5));
    }

    @Test
    void mavenSettingsUnderTildeResolveInHome(@TempDir Path dir) throws Exception {
        // The home name contains "$1", which a regex replacement would read as a group reference.
        // The assertion below shows the home is put in literally.
        Path home = Files.createDirectories(dir.resolve("h$1"));
        System.setProperty("user.home", home.toString());
        Path settings = Files.writeString(home.resolve("settings.xml"), "<settings/>");
        Files.createDirectories(home.resolve(".moderne/cli"));
        Files.writeString(home.resolve(".moderne/cli/moderne.json"), "{\"maven.settings\": \"~/settings.xml\"}");
        // "~/settings.xml" becomes <home>/settings.xml, which is the file written above.
        assertThat(GlobalConfig.getInstance().getMavenSettings().get()).isEqualTo(settings);
    }
}
