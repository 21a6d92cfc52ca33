/*
 * Runs one Maven build that writes LSTs straight into the artifact directory. validate finds the
 * wrapper or mvn, runs it with `-v`, parses the version and records the executable only on
 * success. build installs the plugin jar and assembles a batch-mode command from the configured
 * settings, arguments and the plugin goal. It starts Maven with its output appended to the build
 * log and the CLI version and progress port in its environment, then waits up to the configured
 * timeout. Only after a successful exit does it read the dependency resolution time from the log.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.CliJarBuilder;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

/**
 * A Maven project rooted at buildDir, built by running the compileLst goal of the modmaven plugin
 * with the project's Maven wrapper, else the mvn on the PATH. validate must run first.
 */
public class Maven extends ExternalBuildTool {
    /**
     * Captures the token after "Apache Maven", so "Apache Maven 3.9.6" gives "3.9.6"; only the
     * first match is used.
     */
    private static final Pattern VERSION = Pattern.compile("Apache Maven (\\S+)");

    @Getter
    private final Path buildDir;

    @Getter
    private @Nullable Duration resolutionTime;

    private @Nullable String executable;
    private @Nullable String version;

    public Maven(Path buildDir) {
        this.buildDir = buildDir;
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        Path wrapper = buildDir.resolve("mvnw");
        // A regular-file mvnw in buildDir wins; otherwise the bare name mvn is run, to be found on
        // the PATH.
        String candidate = Files.isRegularFile(wrapper) ? wrapper.toString() : "mvn";
        try {
            // -B keeps Maven in batch mode, and the ten-minute limit bounds the version check
            // apart from the build timeout.
            String versionTxt = new ExecShell(Paths.get(candidate), buildDir, buildLog)
                    .timeout(Duration.ofMinutes(10))
                    .arg("-B", "-v")
                    .readString();
            Matcher m = VERSION.matcher(versionTxt);
            version = m.find() ? m.group(1) : "unknown";
            executable = candidate;
        } catch (UncheckedIOException e) {
            // Only a command that cannot be found or run gets the install hint, which names the
            // candidate that was tried.
            if (isCannotFindOrExecuteCommandException(e)) {
                throw CommandException.builder(candidate + " not found.")
                        .suggest("Visit https://maven.apache.org/install.html for steps to install Maven, or add a Maven wrapper to the project")
                        .build();
            }
            throw new CommandException("Cannot determine a Maven version.", e);
        } catch (ExecShell.Failed e) {
            throw new CommandException("Cannot determine a Maven version.", e);
        }
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Maven#validate must be called prior to Maven#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        if (executable == null) {
            throw new IllegalStateException("Maven#validate must be called prior to Maven#getExecutablePath");
        }
        return Paths.get(executable);
    }

    @Override
    public JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        return JavaRuntime.configuredJavaRuntime(repository)
                .orElseGet(() -> JavaRuntime.selectJavaHome(Collections.emptyList(),
                        progressBar, repository, buildDir));
    }

    @Override
    public void build(BuildJob buildJob, Path artifactDir, RemoteProgressBarReceiver progressBar) {
        build(buildJob.getRepository(), buildJob.getBuildLog(), artifactDir, progressBar);
    }

    void build(Repository repo, Path buildLog, Path artifactDir, RemoteProgressBarReceiver progressBar) {
        GlobalConfig config = GlobalConfig.getInstance();
        Path settings = config.getMavenSettings().resolve(repo);
        List<String> arguments = config.getMavenBuildArguments().resolve(repo);
        Duration timeout = config.getMavenBuildTimeout().resolve(repo);

        progressBar.setExtraMessage("Installing the Moderne Maven plugin.");
        // Returns the plugin reference that prefixes the goal below, so "<plugin>:compileLst" runs
        // that plugin's goal; the configured settings file, if any, is passed along too.
        String plugin = CliJarBuilder.ensureResourceJar(buildDir, "modmaven", settings);

        // The order is executable, -B, optional -s and settings, the configured arguments, the
        // goal, then two system properties; with neither settings nor arguments that makes five
        // entries.
        List<String> command = new ArrayList<>();
        command.add(getExecutablePath().toString());
        command.add("-B");
        if (settings != null) {
            command.add("-s");
            command.add(settings.toString());
        }
        if (arguments != null) {
            command.addAll(arguments);
        }
        command.add(plugin + ":compileLst");
        command.add("-Dmoderne.mavenCacheFile=" + ConfigurationDirectory.getRootDir().resolve("maven-pom-cache.mv"));
        // Names artifactDir as the LST output directory; ExternalBuildToolStep.build later reads
        // the .jar files it finds there.
        command.add("-Dmoderne.lstOutputDirectory=" + artifactDir);

        Map<String, String> env = new LinkedHashMap<>();
        env.put("MODERNE_CLI", Versions.getCliVersion());
        env.put("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion());
        env.put("MODERNE_CLI_PORT", Integer.toString(progressBar.getPort()));
        LogUtils.logCommand(buildLog, "Maven build", env, String.join(" ", command), buildDir);

        progressBar.setExtraMessage("Asking Maven to build an LST.");
        // stderr is merged into stdout and both are appended to the build log, so the command
        // logged just above stays ahead of Maven's output.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(buildDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        builder.environment().putAll(env);
        try {
            Process process = builder.start();
            boolean finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) {
                // On timeout the processes Maven started are killed before Maven itself, because
                // forcibly destroying a process does not end its children.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            // exitValue is read only once the process has finished, since on a running process it
            // throws; the cause tells a non-zero status apart from the timeout.
            if (!finished || process.exitValue() != 0) {
                throw failed(buildLog).cause(new IllegalStateException(finished ?
                        "Maven exited with status " + process.exitValue() :
                        "Maven did not finish within " + timeout)).build();
            }
            // A failure the plugin reported through the progress port is thrown here.
            progressBar.setExtraMessage("");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the interrupt is turned into a build failure.
            Thread.currentThread().interrupt();
            throw failed(buildLog).cause(e).build();
        } catch (RemoteException e) {
            throw failed(buildLog).cause(e).build();
        }
        // Reached only after a zero exit with no failure from the progress port, so a failed build
        // leaves the resolution time unchanged.
        resolutionTime = determineDependencyResolutionTime(buildLog);
    }

    /**
     * Returns a builder rather than an exception, so each caller attaches its own cause.
     */
    private CommandException.Builder failed(Path buildLog) {
        return CommandException.builder("The Maven build failed.")
                .suggest("Examine the log output at " + Links.link(buildLog, buildDir));
    }
}
