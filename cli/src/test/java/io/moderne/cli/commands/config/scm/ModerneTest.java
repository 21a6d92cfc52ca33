/*
 * Tests syncing SCM configurations from the tenant. With no tenant configured, the sync fails with
 * exit code 1. The test then passes a JSON data file and a free port to TenantStandIn.main and
 * points tenant.host at localhost on that port, and the second sync succeeds and reports both
 * configurations. Output builds up in one buffer across both calls.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.Mod;
import io.moderne.stubs.TenantStandIn;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.assertj.core.api.Assertions.assertThat;

class ModerneTest {
    @TempDir
    Path home;
    private final String userHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void syncFetchesTheTenantsConfigurations() throws IOException {
        System.setProperty("user.home", home.toString());
        StringWriter out = new StringWriter();
        assertThat(sync(out)).isEqualTo(1);
        assertThat(out.toString()).contains("No Moderne tenant has been configured");

        int port;
        // Port 0 asks the operating system for any free port; the socket is closed again before
        // the port is handed on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Holds two SCM configurations, one GitHub and one GitLab. Its authorization value is the
        // same as the tenant.authorization written below.
        Path data = Files.writeString(home.resolve("data.json"), "{\"authorization\": \"Bearer t\", \"scmConfigurations\": [" +
                "{\"resourceId\": \"https://github.com\", \"__typename\": \"GitHubConfiguration\", \"alternateUrls\": []}," +
                "{\"resourceId\": \"https://gitlab.com\", \"__typename\": \"GitLabConfiguration\", \"alternateUrls\": []}]}");
        TenantStandIn.main(new String[]{data.toString(), Integer.toString(port)});
        Files.writeString(home.resolve(".moderne/cli/moderne.json"), "{\"tenant.host\": \"http://localhost:" + port +
                "\", \"tenant.authorization\": \"Bearer t\"}");
        assertThat(sync(out)).isZero();
        // The buffer was not cleared, so it also holds the earlier failure; the count of 2 matches
        // the two entries in the data file.
        assertThat(out.toString()).contains("Successfully fetched 2 SCM configurations", "https://gitlab.com");
    }

    private static int sync(StringWriter out) {
        CommandLine commandLine = Mod.commandLine();
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(out));
        return commandLine.execute("config", "scm", "moderne", "sync");
    }
}
