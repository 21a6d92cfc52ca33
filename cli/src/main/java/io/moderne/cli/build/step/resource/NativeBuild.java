/*
 * Parses a repository's files with an OmniParser and writes the results as an LST jar fragment.
 * hasWork and build each create a parser from the builder given at construction or, when none was
 * given, from a default builder of resource and plain-text parsers. build splits the parser's
 * accepted paths with BuildFilter: paths it accepts go to the OmniParser and paths it rejects go
 * to QuarkParser, and both sets must also pass the FileInclusion. The combined stream goes to
 * LstJarFileFragmentWriter. The progress receiver gets the parse count through onParse and gets -1
 * when build ends.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildFilter;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.hcl.HclParser;
import org.openrewrite.json.JsonParser;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;
import org.openrewrite.properties.PropertiesParser;
import org.openrewrite.protobuf.ProtoParser;
import org.openrewrite.quark.QuarkParser;
import org.openrewrite.text.PlainTextParser;
import org.openrewrite.tree.ParsingExecutionContextView;
import org.openrewrite.xml.XmlParser;
import org.openrewrite.yaml.YamlParser;

/**
 * A utility that wraps the construction of {@link OmniParser} used to build resources.
 */
class NativeBuild {
    /**
     * Checked against each path relativized to the job root, so it sees repository-relative paths
     * such as src/app.json rather than absolute ones.
     */
    private final FileInclusion inclusion;

    // When null, the default parser for the job is used
    private final OmniParser.@Nullable Builder parserBuilder;

    NativeBuild(FileInclusion inclusion) {
        this(null, inclusion);
    }

    NativeBuild(OmniParser.@Nullable Builder builder, FileInclusion inclusion) {
        this.inclusion = inclusion;
        this.parserBuilder = builder;
    }

    /**
     * Builds a full parser only to ask which paths under the root it accepts. Any accepted path
     * counts as work, even one that BuildFilter or the FileInclusion would later drop in build.
     */
    public boolean hasWork(BuildJob job) {
        if (!(parserBuilder != null ? parserBuilder : defaultParser(job)).build()
                .acceptedPaths(job.getRootDir()).isEmpty()) {
            return true;
        }

        return false;
    }

    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        // onParse hands the parser's count to progressBar.setMax, so the receiver learns its total
        // from the parser.
        OmniParser parser = (parserBuilder != null ? parserBuilder : defaultParser(job))
                .onParse(progressBar::setMax)
                .build();
        try {
            Path rootDir = job.getRootDir();
            List<Path> sourcePaths = parser.acceptedPaths(rootDir);

            BuildFilter filter = new BuildFilter();
            List<Path> filtered = sourcePaths.stream()
                    .filter(filter)
                    .filter(p -> inclusion.isIncluded(rootDir.relativize(p)))
                    .collect(Collectors.toList());

            // This is the complement of the filtered list. Paths that BuildFilter rejects are not
            // dropped; QuarkParser parses them below, provided the FileInclusion admits them.
            List<Path> plainTextPaths = sourcePaths.stream()
                    .filter(filter.negate())
                    .filter(p -> inclusion.isIncluded(rootDir.relativize(p)))
                    .collect(Collectors.toList());

            logCommand(job.getBuildLog(), rootDir);

            ParsingExecutionContextView ctx = ProgressExecutionContext.build(progressBar);
            // Both parsers share one execution context built from the progress bar, and their
            // results are joined into a single stream for the writer.
            Stream<SourceFile> parsed = Stream.concat(
                    parser.parse(filtered, rootDir, ctx),
                    QuarkParser.builder().build().parse(plainTextPaths, rootDir, ctx));

            // Write the parsed sources as an LST jar fragment
            new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli)
                    .write(new Autodetections(parsed)
                            .enableResources(), rootDir, outputDir);
        } catch (IOException e) {
            // An IOException raised in the try block is rethrown unchecked because build declares
            // no checked exceptions.
            throw new UncheckedIOException(e);
        } finally {
            // signal to the receiver that we are done
            progressBar.setMax(-1);
        }
    }

    /**
     * @param job the build job context
     * @return the default parser builder
     */
    private static OmniParser.Builder defaultParser(BuildJob job) {
        // The parsers are listed in a fixed order, with QuarkParser last. The PlainTextParser
        // takes files that match its masks, which are resolved against the job root. Every path in
        // job.getManifestPaths() is excluded from the whole OmniParser.
        return OmniParser.builder(
                new JsonParser(),
                new XmlParser(),
                new YamlParser(),
                new PropertiesParser(),
                new ProtoParser(),
                HclParser.builder().build(),
                PlainTextParser.builder().plainTextMasks(job.getRootDir(), Arrays.asList(
                        "**/*.adoc",                // AsciiDoc
                        "**/*.bash",
                        "**/*.bat",
                        "**/*.cmd",
                        "**/CODEOWNERS",
                        "**/Dockerfile",
                        "**/*.editorconfig",
                        "**/*.ex",
                        "**/*.feature",
                        "**/.gitattributes",
                        "**/.*ignore",
                        "**/*.htm*",
                        "**/gradlew",
                        "**/*.graphqls",
                        "**/*.groovy",
                        "**/JVMARGS",
                        "**/*.j2",
                        "**/*.java",
                        "**/.java-version",
                        "**/Jenkinsfile",
                        "**/*.jsp",
                        "**/*.kt",
                        "**/*.ksh",
                        "**/*.kts",
                        "**/LICENSE",
                        "**/*.libspec",
                        "**/*.robot",
                        "**/*.md",
                        "**/*.MD",
                        "**/META-INF/services/**",
                        "**/META-INF/spring/**",
                        "**/META-INF/spring.factories",
                        "**/*.md",
                        "**/*.mf",
                        "**/mvnw",
                        "**/*.sh",
                        "**/*.sql",
                        "**/*.svg",
                        "**/*.txt",
                        "**/*.c",
                        "**/*.C",
                        "**/*.cc",
                        "**/*.cpp",
                        "**/*.cs",
                        "**/*.cxx",
                        "**/*.h",
                        "**/*.hpp",
                        "**/*.ii",
                        "**/*.m",
                        "**/*.mm",
                        "**/*.dart",
                        "**/*.plist",
                        "**/*.storyboard",
                        "**/*.swift",
                        "**/*.go",
                        "**/*.py",
                        "**/*.rs",
                        "**/*.css",
                        "**/*.js",
                        "**/*.jsx",
                        "**/*.mjs",
                        "**/*.cjs",
                        "**/*.php",
                        "**/*.ts",
                        "**/*.tsx",
                        "**/*.mts",
                        "**/*.cts",
                        "**/.*rc",
                        "**/yarn.lock",
                        "**/*.fs",
                        "**/*.props",
                        "**/*.sln",
                        "**/*.targets",
                        "**/*.tt"
                )).build(),
                QuarkParser.builder().build()
        ).exclusions(job.getManifestPaths());
    }

    /**
     * Logs the step under its class name, "io.moderne.cli.build.step.resource.NativeBuild".
     */
    private void logCommand(Path buildLog, Path rootDir) {
        // The environment records the CLI and AST write versions, so the build log shows which
        // versions produced the fragment.
        Map<String, String> env = new HashMap<>();
        env.put("MODERNE_CLI", Versions.getCliVersion());
        env.put("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion());
        String step = "NativeBuild";
        // The logged command is this package's name plus the fixed step name rather than a real
        // executable, since no external process is started here.
        LogUtils.logCommand(buildLog, step, env, this.getClass().getPackage().getName() + "." + step, rootDir);
    }
}
