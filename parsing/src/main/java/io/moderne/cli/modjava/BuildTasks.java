/*
 * Turns a source tree into one LST fragment per task for the child process, reading every setting
 * from the JSON task object. bazel first runs a build command with a timeout and then parses
 * whatever an OmniParser accepts for the root and the workspace. modJava parses only the Java
 * files the task lists. Both pass their source stream to write, which wraps it in Autodetections
 * with every detector on, so the stream is consumed only when LstJarFileFragmentWriter writes the
 * fragment.
 */
package io.moderne.cli.modjava;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.openrewrite.SourceFile;
import org.openrewrite.hcl.HclParser;
import org.openrewrite.java.JavaParser;
import org.openrewrite.json.JsonParser;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.properties.PropertiesParser;
import org.openrewrite.protobuf.ProtoParser;
import org.openrewrite.quark.QuarkParser;
import org.openrewrite.xml.XmlParser;
import org.openrewrite.yaml.YamlParser;

/**
 * The build tasks of the child process. Each writes one LST fragment into the task's outputDir, with
 * source paths relative to its rootDir.
 */
public class BuildTasks {
    /**
     * Runs `executable build targetExpression extraArgs...` in the working directory (the Bazel
     * workspace), then parses the workspace's Java sources, without a classpath, and its other files.
     */
    public static void bazel(JsonObject task, ProgressBar progress) throws Exception {
        // Paths.get("") resolves against the child's working directory, so the caller must start
        // the process inside the Bazel workspace.
        Path workspace = Paths.get("").toAbsolutePath();
        List<String> command = new ArrayList<>(List.of(task.get("executable").getAsString(), "build",
                task.get("targetExpression").getAsString()));
        for (JsonElement arg : task.getAsJsonArray("extraArgs")) {
            command.add(arg.getAsString());
        }
        long timeoutSeconds = task.get("timeoutSeconds").getAsLong();
        progress.setExtraMessage(String.join(" ", command));
        // Output goes to a temporary file rather than a pipe, so the build never stalls on an
        // unread pipe while this thread sits in waitFor.
        Path output = Files.createTempFile("bazel", ".log");
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
            // waitFor returns false once the timeout passes; with timeoutSeconds 600 the build
            // gets at most ten minutes before it is killed.
            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            // The log is read after any forced kill, so it holds everything written up to that
            // point; it is echoed to stdout whether the build succeeded, failed or timed out.
            String printed = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
            System.out.println(printed);
            if (!finished) {
                throw new IllegalStateException(String.join(" ", command) + " timed out after " + timeoutSeconds + " seconds:\n" + printed);
            } else if (process.exitValue() != 0) {
                throw new IllegalStateException(String.join(" ", command) + " exited with status " + process.exitValue() + ":\n" + printed);
            }
        } finally {
            // The temporary log is deleted on every path, including when start or waitFor throws.
            Files.delete(output);
        }

        Path rootDir = Paths.get(task.get("rootDir").getAsString());
        // The onParse callback receives the number of files about to be parsed, and that number
        // becomes the progress bar's maximum.
        OmniParser parser = OmniParser.builder(
                JavaParser.fromJavaVersion().build(),
                new JsonParser(),
                new XmlParser(),
                new YamlParser(),
                new PropertiesParser(),
                new ProtoParser(),
                HclParser.builder().build(),
                QuarkParser.builder().build()
        ).onParse(progress::setMax).build();
        write(task, rootDir, LstProvenance.Type.Bazel,
                parser.parse(parser.acceptedPaths(rootDir, workspace), rootDir, ProgressExecutionContext.build(progress)));
    }

    /**
     * Parses only the listed files, with a Java parser that has no classpath; rootDir is what the
     * source paths are made relative to.
     */
    public static void modJava(JsonObject task, ProgressBar progress) throws Exception {
        Path rootDir = Paths.get(task.get("rootDir").getAsString());
        List<Path> sourceFiles = new ArrayList<>();
        for (JsonElement sourceFile : task.getAsJsonArray("sourceFiles")) {
            sourceFiles.add(Paths.get(sourceFile.getAsString()));
        }
        // Here the maximum is the count of listed files, for example 40 for a list of 40 paths.
        progress.setMax(sourceFiles.size());
        write(task, rootDir, LstProvenance.Type.Cli,
                JavaParser.fromJavaVersion().build().parse(sourceFiles, rootDir, ProgressExecutionContext.build(progress)));
    }

    /**
     * Reads cliVersion, astWriteVersion and outputDir from the task; the type records whether the
     * fragment came from a Bazel run or a plain CLI parse.
     */
    private static void write(JsonObject task, Path rootDir, LstProvenance.Type type, Stream<SourceFile> sources) throws IOException {
        new LstJarFileFragmentWriter(task.get("cliVersion").getAsString(), task.get("astWriteVersion").getAsString(), type)
                .write(new Autodetections(sources).enableAll(), rootDir, Paths.get(task.get("outputDir").getAsString()));
    }
}
