/*
 * Checks how NodeInstallation reads Node.js installations from the global settings file of a
 * temporary user home. The installations are fake node executables: shell scripts that print a
 * version.
 */
package io.moderne.cli.build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class NodeInstallationTest {
    @TempDir
    Path home;
    /**
     * Saved when the test instance is created, so restoreHome can put the real home back after
     * each test.
     */
    private final String userHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void selectedVersionFromNumericallySortedInstallations() throws IOException {
        // Pointing user.home at the temp directory makes the moderne.json written below the global
        // settings file.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".moderne/cli"));
        // The installations are listed with 9.1.0 first, and the selected installation is just
        // "9".
        Files.writeString(home.resolve(".moderne/cli/moderne.json"), "{\"node.selectedInstallation\": \"9\", \"node.installations\": [\"" +
                fakeNode("9.1.0") + "\", \"" + fakeNode("18.2.0") + "\"]}");

        // With a null repository only the global settings apply, and the selection "9" is expected
        // to pick the 9.1.0 installation.
        assertThat(NodeInstallation.configured(null)).get().extracting(NodeInstallation::getVersion).isEqualTo("9.1.0");
        // Despite the file order, the user-provided installations are expected with 18.2.0 ahead
        // of 9.1.0.
        assertThat(NodeInstallation.installed(null).stream().filter(n -> n.getTool() == NodeInstallation.Tool.UserProvided)
                .map(NodeInstallation::getVersion).collect(Collectors.toList())).containsExactly("18.2.0", "9.1.0");
    }

    /**
     * Creates a directory holding an empty npm file and an executable node script that echoes v
     * plus the version. Setting POSIX permissions needs a POSIX file system.
     */
    private Path fakeNode(String version) throws IOException {
        Path dir = Files.createDirectories(home.resolve(version));
        Files.createFile(dir.resolve("npm"));
        Path node = Files.writeString(dir.resolve("node"), "#!/bin/sh\necho v" + version + "\n");
        Files.setPosixFilePermissions(node, PosixFilePermissions.fromString("rwxr-xr-x"));
        return node;
    }
}
