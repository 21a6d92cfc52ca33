/*
 * Turns each kind of work into a JSON task and runs it in a child java process started from the
 * modjava jar. A Builder fixes the root directory, log file and progress port, plus an optional
 * build directory, metrics file and JVM arguments. Each public method starts from task(name),
 * which adds the fields every task shares, adds its own fields and hands the map to execute.
 * execute blocks until the child exits, appends the child's combined output to the log, and turns
 * a failure the child did not report into a CommandException.
 */
package io.moderne.cli;

import com.google.gson.Gson;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.CliJarBuilder;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.Versions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Runs one task in a child JVM (the modjava program). The child reports progress to the receiver
 * listening on the given port; a failure it reports reaches the caller as the RemoteException that
 * the receiver throws. A child that fails without reporting makes the task throw here.
 */
public class RemoteBuildRunner {
    /**
     * The status with which the child exits after it has reported its failure to the receiver.
     */
    static final int REPORTED_FAILURE = 3;

    private final Path rootDir;
    private final Path logFile;
    /**
     * Port of the progress receiver; it is sent in every task so the child knows where to report.
     */
    private final int port;
    /**
     * When set, this is the child's working directory; otherwise the child runs in rootDir.
     */
    private final @Nullable Path buildDir;
    private final @Nullable Path metricsFile;
    private final List<String> jvmArguments;

    private RemoteBuildRunner(Builder builder) {
        this.rootDir = builder.rootDir;
        this.logFile = builder.logFile;
        this.port = builder.port;
        this.buildDir = builder.buildDir;
        this.metricsFile = builder.metricsFile;
        this.jvmArguments = builder.jvmArguments;
    }

    public static Builder builder(Path rootDir, Path logFile, int port) {
        return new Builder(rootDir, logFile, port);
    }

    public void installRecipes(ResolvedGroupArtifactVersion gav, ArtifactRepository repository, boolean mavenCentral,
                               String id, Path installDir) {
        Map<String, Object> task = task("installRecipes");
        // The coordinates travel as a single group:artifact:version string, for example
        // org.example:recipes:1.0, while the repository URL is a separate field.
        task.put("gav", gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion());
        task.put("repositoryUrl", gav.getRepository());
        task.put("repository", repository);
        task.put("mavenCentral", mavenCentral);
        task.put("id", id);
        task.put("installDir", installDir.toString());
        execute(task, Collections.emptyList());
    }

    /**
     * Installs the Maven recipe artifacts that the tenant has deployed.
     */
    public void run(Tenant tenant, ArtifactRepository repository, boolean mavenCentral, Path installDir) {
        Map<String, Object> task = task("syncRecipes");
        task.put("tenant", tenant);
        task.put("repository", repository);
        task.put("mavenCentral", mavenCentral);
        task.put("installDir", installDir.toString());
        execute(task, Collections.emptyList());
    }

    /**
     * Converts a data table's CSV file into an xlsx workbook.
     */
    public void run(Path csv, String dataTableName, Path output) {
        Map<String, Object> task = task("dataTableToXlsx");
        task.put("csv", csv.toString());
        task.put("dataTableName", dataTableName);
        task.put("output", output.toAbsolutePath().toString());
        execute(task, Collections.emptyList());
    }

    public void runBazel(String targetExpression, Path outputDir, @Nullable String executable, Duration timeout,
                         List<String> jvmOptions, @Nullable List<String> extraArgs) {
        Map<String, Object> task = task("bazel");
        task.put("targetExpression", targetExpression);
        task.put("outputDir", outputDir.toAbsolutePath().toString());
        // Without an executable, the child is given the plain name bazel.
        task.put("executable", executable == null ? "bazel" : executable);
        // Only whole seconds are sent: a timeout of 90.5 seconds becomes 90.
        task.put("timeoutSeconds", timeout.getSeconds());
        task.put("extraArgs", extraArgs == null ? Collections.emptyList() : extraArgs);
        // This is the only task that adds its own JVM options, placed after the runner's own JVM
        // arguments on the child's command line.
        execute(task, jvmOptions);
    }

    /**
     * Parses Java source files into an LST fragment in the output directory.
     */
    public void runModJava(List<Path> sourceFiles, Path outputDir) {
        Map<String, Object> task = task("modJava");
        task.put("sourceFiles", sourceFiles.stream().map(Path::toString).collect(Collectors.toList()));
        task.put("outputDir", outputDir.toAbsolutePath().toString());
        execute(task, Collections.emptyList());
    }

    private Map<String, Object> task(String name) {
        // A LinkedHashMap keeps insertion order, so the shared fields come first in the JSON,
        // starting with the task name.
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("task", name);
        task.put("port", port);
        task.put("rootDir", rootDir.toAbsolutePath().toString());
        task.put("cliVersion", Versions.getCliVersion());
        task.put("astWriteVersion", Versions.getAstWriteVersion());
        if (metricsFile != null) {
            task.put("metricsFile", metricsFile.toAbsolutePath().toString());
        }
        return task;
    }

    private void execute(Map<String, Object> task, List<String> extraJvmArguments) {
        List<String> command = new ArrayList<>();
        // The child runs on the same Java installation as this process, located through java.home.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmArguments);
        command.addAll(extraJvmArguments);
        command.add("-jar");
        command.add(CliJarBuilder.ensureModJavaJar().toString());
        // The whole task is serialized by Gson and passed as the single last element of the
        // command list, after the jar path.
        command.add(new Gson().toJson(task));
        try {
            // The log's parent directories are created first, so appending to the log cannot fail
            // for a missing directory.
            Links.touch(logFile);
            // Standard error is merged into standard output, and both are appended to the log, so
            // successive tasks add to one log instead of overwriting it.
            Process process = new ProcessBuilder(command)
                    .directory((buildDir == null ? rootDir : buildDir).toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                    .start();
            // The wait has no time limit; an interruption is the only way out, and it is handled
            // below.
            int status = process.waitFor();
            // Status 3 means the child has already sent its failure to the receiver, which raises
            // it as a RemoteException, so nothing is thrown here. Any other non-zero status, for
            // example 1, becomes a CommandException that points to the log.
            if (status == REPORTED_FAILURE) {
                // give the receiver time to take the report off its socket
                Thread.sleep(500);
            } else if (status != 0) {
                throw CommandException.builder("The " + task.get("task") + " task failed with exit status " + status + ".")
                        .suggest("Examine the log output at " + Links.link(logFile))
                        .build();
            }
        } catch (IOException e) {
            // An IOException from start, such as a java binary that cannot be run, becomes a
            // CommandException with that IOException as its cause.
            throw new CommandException("Unable to start the " + task.get("task") + " task", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new CommandException("Interrupted while running the " + task.get("task") + " task", e);
        }
    }

    public static class Builder {
        private final Path rootDir;
        private final Path logFile;
        private final int port;
        private @Nullable Path buildDir;
        private @Nullable Path metricsFile;
        /**
         * Defaults to no extra JVM arguments.
         */
        private List<String> jvmArguments = Collections.emptyList();

        Builder(Path rootDir, Path logFile, int port) {
            this.rootDir = rootDir;
            this.logFile = logFile;
            this.port = port;
        }

        public Builder buildDir(Path buildDir) {
            this.buildDir = buildDir;
            return this;
        }

        public Builder metricsFile(Path metricsFile) {
            this.metricsFile = metricsFile;
            return this;
        }

        public Builder withJvmArguments(List<String> jvmArguments) {
            this.jvmArguments = jvmArguments;
            return this;
        }

        public RemoteBuildRunner build() {
            return new RemoteBuildRunner(this);
        }
    }
}
