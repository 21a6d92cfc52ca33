/*
 * Calls CliJarBuilder.ensureResourceJar for "modmaven" with a settings file whose local repository
 * lies in the temporary directory. It checks the returned coordinates, which use the CLI version,
 * and the installed JAR, whose plugin descriptor, goal and mojo class must be present. It also
 * checks that the POM declares maven-plugin packaging and no dependencies.
 */
package io.moderne.cli.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class CliJarBuilderTest {

    @Test
    void modmavenIsInstalledAsOnePluginJarWithoutDependencies(@TempDir Path dir) throws Exception {
        // localRepository points at dir/repo, so the artifact is installed inside the temporary
        // directory, and the assertions below look for it there.
        Path settings = Files.writeString(dir.resolve("settings.xml"),
                "<settings><localRepository>" + dir.resolve("repo") + "</localRepository></settings>");

        String coordinates = CliJarBuilder.ensureResourceJar(dir, "modmaven", settings);

        assertThat(coordinates).isEqualTo("io.moderne:modmaven:" + Versions.getCliVersion());
        // Uses the local-repository layout, io/moderne/modmaven/<version>, with file names
        // artifact-version.jar and .pom.
        Path artifactDir = dir.resolve("repo/io/moderne/modmaven/" + Versions.getCliVersion());
        try (JarFile jar = new JarFile(artifactDir.resolve("modmaven-" + Versions.getCliVersion() + ".jar").toFile())) {
            // rewrite-maven-plugin brings a plugin.xml of its own; the first jar of the manifest must win
            String pluginXml = new String(jar.getInputStream(jar.getEntry("META-INF/maven/plugin.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertThat(pluginXml).contains("<goalPrefix>modmaven</goalPrefix>", "<goal>compileLst</goal>");
            assertThat(jar.getEntry("io/moderne/maven/ModerneCompileLstMojo.class")).isNotNull();
        }
        assertThat(artifactDir.resolve("modmaven-" + Versions.getCliVersion() + ".pom")).content()
                .contains("<packaging>maven-plugin</packaging>")
                .doesNotContain("<dependencies>");
    }
}
