/*
 * Drives the config subcommands through Mod.commandLine with user.home pointed at a temporary
 * directory. It covers recipe artifact sources, SCM entries and the run timeout. Each mod call
 * builds a fresh command line, stores its exit code in exit, and returns the combined output and
 * error text so the tests can match messages and codes after each step.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.Mod;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.assertj.core.api.Assertions.assertThat;

class ConfigCommandsTest {
    @TempDir
    Path home;
    String previousHome;
    /**
     * Holds the exit code of the most recent mod call; a test reads it right after the call it
     * cares about.
     */
    int exit;

    @BeforeEach
    void setHome() {
        previousHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", previousHome);
    }

    @Test
    void recipeSources() {
        mod("config recipes artifacts artifactory edit https://art.example.com --user u --password p");
        mod("config recipes artifacts maven edit https://maven.example.com");
        assertThat(mod("config recipes artifacts show")).contains("https://art.example.com");
        assertThat(mod("config recipes artifacts maven show")).contains("https://maven.example.com");
        mod("config recipes artifacts artifactory delete");
        // Once the Artifactory source is deleted, show still lists the Maven source that remains.
        assertThat(mod("config recipes artifacts show")).contains("https://maven.example.com");
        mod("config recipes artifacts maven delete");
        // With both sources deleted, the Maven show reports that none is configured.
        assertThat(mod("config recipes artifacts maven show")).contains("no currently configured Maven");

        mod("config recipes artifacts nuget edit https://nuget.example.com --authorization x");
        assertThat(mod("config recipes artifacts nuget show")).contains("https://nuget.example.com");
        mod("config recipes artifacts nuget delete");
        // Once the configured NuGet source is deleted, show reports the public NuGet API in its
        // place.
        assertThat(mod("config recipes artifacts nuget show")).contains("https://api.nuget.org");

        mod("config recipes artifacts default-repositories disable");
        // With default repositories disabled and no npm source set, show explains this and gives
        // the command to enable them again; the exit code is 1.
        assertThat(mod("config recipes artifacts npm show")).contains("default repositories are disabled",
                "default-repositories enable");
        assertThat(exit).isEqualTo(1);
        mod("config recipes artifacts default-repositories enable");
        // Enabling the defaults again brings the default Maven source back into the show output.
        assertThat(mod("config recipes artifacts show")).contains("https://oss.sonatype.org");
    }

    @Test
    void scm() {
        mod("config scm add gitlab https://gitlab.example.com --alternate-url https://gl.example.com");
        // The type matches regardless of case ("gitlab" and "GitLab"), and the same host with a
        // trailing slash counts as the existing entry, so it is replaced rather than added.
        assertThat(mod("config scm add GitLab https://gitlab.example.com/")).contains("Replacing existing GitLab");
        mod("config scm add github https://github.com");
        // The replacement keeps the trailing-slash URL and does not carry over the alternate URL
        // given to the first add.
        assertThat(mod("config scm show")).contains("https://gitlab.example.com/", "https://github.com")
                .doesNotContain("https://gl.example.com");
        mod("config scm remove gitlab https://gitlab.example.com");
        mod("config scm remove github https://github.com");
        assertThat(mod("config scm show")).contains("No SCM is configured.");

        // An unknown type gives a message that lists the accepted types, and that list leaves out
        // "Unknown".
        assertThat(mod("config scm add gitlabx https://x.example.com"))
                .contains("Unable to parse SCM type: gitlabx", "GitHub, GitLab, Bitbucket, BitbucketCloud, AzureDevOps")
                .doesNotContain("Unknown");
        assertThat(exit).isEqualTo(1);

        // base-urls edit takes several URLs at once, and show prints them on one line separated by
        // a space.
        mod("config scm bitbucket base-urls edit https://bb1.example.com https://bb2.example.com");
        assertThat(mod("config scm bitbucket base-urls show")).contains("https://bb1.example.com https://bb2.example.com");
        mod("config scm gitlab base-urls edit https://gl1.example.com");
        assertThat(mod("config scm show")).contains("https://bb1.example.com", "https://bb2.example.com", "https://gl1.example.com");
        // Removing one Bitbucket base URL keeps the other one and leaves the GitLab entry as it
        // was.
        mod("config scm remove bitbucket https://bb1.example.com");
        assertThat(mod("config scm show")).contains("https://bb2.example.com", "https://gl1.example.com")
                .doesNotContain("https://bb1.example.com");
    }

    @Test
    void runTimeout() {
        mod("config run timeout edit 90m");
        // "90m" is not an ISO-8601 duration, so the value is rejected as a usage error and picocli
        // exits with 2.
        assertThat(exit).isEqualTo(2);
        mod("config run timeout edit PT90M");
        // The stored PT90M is printed in normalized form, 90 minutes = PT1H30M.
        assertThat(mod("config run timeout show")).contains("PT1H30M");
        mod("config run timeout delete");
        assertThat(mod("config run timeout show")).contains("No run timeout has been set");
    }

    private String mod(String args) {
        StringWriter out = new StringWriter();
        CommandLine commandLine = Mod.commandLine();
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(out));
        // The string is split on single spaces, so no argument can contain a space.
        exit = commandLine.execute(args.split(" "));
        return out.toString();
    }
}
