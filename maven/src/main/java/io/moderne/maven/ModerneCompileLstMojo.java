/*
 * Parses this Maven module's sources into OpenRewrite LSTs and writes them as jar fragments, along
 * with a metrics file, into an output directory. execute first times a separate
 * `dependency:resolve` run. It then records the module's state and stops early until
 * allProjectsMarked reports true. After that it opens a Prometheus metrics writer and an H2-backed
 * POM cache, parses through parse and environment, and hands the resulting stream to
 * LstJarFileFragmentWriter. repositoryRoot picks the base directory the parser uses.
 */
package io.moderne.maven;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.build.DependencyResolutionIdentifiers;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.parsing.maven.H2MvStorePomCache;
import io.moderne.cli.parsing.maven.MavenPomCacheUsageStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.rtinfo.RuntimeInformation;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.openrewrite.SourceFile;
import org.openrewrite.config.Environment;
import org.openrewrite.config.YamlResourceLoader;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.maven.ConfigurableRewriteMojo;
import org.openrewrite.maven.MavenMojoProjectParser;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarSender;
import org.openrewrite.style.NamedStyles;

@Mojo(name = "compileLst", threadSafe = true, defaultPhase = LifecyclePhase.PROCESS_TEST_CLASSES)
@Execute(phase = LifecyclePhase.PROCESS_TEST_CLASSES)
public class ModerneCompileLstMojo extends ConfigurableRewriteMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Component
    private RuntimeInformation runtime;

    @Component
    private SettingsDecrypter settingsDecrypter;

    /**
     * Passed unchanged to MavenMojoProjectParser as its size threshold in megabytes; defaults to
     * 10.
     */
    @Parameter(property = "sizeThresholdMb", defaultValue = "10")
    protected int sizeThresholdMb;

    /**
     * Receives metrics.txt and the written LST fragments; created on demand inside execute if
     * absent.
     */
    @Parameter(property = "moderne.lstOutputDirectory", defaultValue = "${project.build.directory}/.moderne/build/testrun", required = true)
    private File outputPath;

    /**
     * Location of the H2 store backing the POM cache; it is opened and closed once per full run of
     * execute.
     */
    @Parameter(property = "moderne.mavenCacheFile", required = true)
    private File mavenCacheFile;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Runs before any state is recorded; a failure here only logs a warning and never stops
        // the goal.
        resolveDependencies();
        putState(State.TO_BE_PROCESSED);
        // Every module reaches this check; those that run before allProjectsMarked returns true
        // log and return, leaving their state at TO_BE_PROCESSED.
        if (!allProjectsMarked()) {
            getLog().info(String.format("Delaying execution to the end of multi-module project for %s:%s:%s", project.getGroupId(), project.getArtifactId(), project.getVersion()));
            return;
        }

        // Both resources are closed in reverse order when the block exits, also when parsing or
        // writing throws.
        try (ScheduledMetricsWriter metrics = new ScheduledPrometheusMeterRegistryWriter(outputPath.toPath().resolve("metrics.txt"),
                CoreMetrics.registry(Tags.of("process", "modmaven", "command", "build"), true));
                H2MvStorePomCache h2Cache = new H2MvStorePomCache(mavenCacheFile.toPath())) {
            metrics.start();
            MavenPomCacheUsageStatistics cache = new MavenPomCacheUsageStatistics(h2Cache);
            // Assigning the static field makes MavenMojoProjectParser use the statistics wrapper
            // around the H2 cache, which is what lets printStats report usage later.
            MavenMojoProjectParser.POM_CACHE = cache;
            // An unset variable raises NullPointerException with this message before any directory
            // or LST output is created.
            String cliVersion = Objects.requireNonNull(System.getenv("MODERNE_CLI"), "Environment variable MODERNE_CLI must be set");
            String astWriteVersion = Objects.requireNonNull(System.getenv("MODERNE_AST_WRITE_VERSION"), "Environment variable MODERNE_AST_WRITE_VERSION must be set");
            // Optional: without it progress goes to a NoopProgressBar; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            String cliPort = System.getenv("MODERNE_CLI_PORT");
            // The existence check comes first because mkdirs also returns false for a directory
            // that already exists.
            if (!outputPath.exists()) {
                if (!outputPath.mkdirs()) {
                    throw new MojoExecutionException("Unable to create output directory");
                }
            }

            try (ProgressBar pb = cliPort == null ? new NoopProgressBar() :
                    new RemoteProgressBarSender(Integer.parseInt(cliPort))) {
                // The stream is handed to the writer inside this try, so the progress bar is still
                // open while write runs.
                Stream<SourceFile> sources = parse(pb);
                new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.Maven)
                        .write(new Autodetections(sources).enableAll(),
                                project.getBasedir().toPath(),
                                outputPath.toPath());
            } catch (IOException e) {
                // I/O failures surface as UncheckedIOException rather than MojoExecutionException.
                throw new UncheckedIOException(e);
            } catch (DependencyResolutionRequiredException e) {
                throw new MojoExecutionException(e);
            }
            cache.printStats(System.out);
        }

        // Reached only when nothing above threw; the early-return path never marks the module
        // PROCESSED.
        putState(State.PROCESSED);
    }

    /**
     * Starts from the execution project's properties, adds recipes found on the runtime classpath
     * and in the user home, then loads the YAML file at configLocation if one exists. A relative
     * location such as rewrite.yml with basedir /work/app resolves to /work/app/rewrite.yml. A
     * missing file is skipped silently, while a read error becomes MojoExecutionException.
     */
    protected Environment environment() throws MojoExecutionException {
        Environment.Builder env = Environment.builder(project.getExecutionProject().getProperties());
        env.scanRuntimeClasspath();

        env.scanUserHome();
        Path absoluteConfigLocation = Paths.get(configLocation);
        if (!absoluteConfigLocation.isAbsolute()) {
            absoluteConfigLocation = project.getExecutionProject().getBasedir().toPath().resolve(configLocation);
        }
        File rewriteConfig = absoluteConfigLocation.toFile();
        if (rewriteConfig.exists()) {
            try (FileInputStream is = new FileInputStream(rewriteConfig)) {
                env.load(new YamlResourceLoader(is, rewriteConfig.toURI(), project.getExecutionProject().getProperties()));
            } catch (IOException e) {
                throw new MojoExecutionException("Unable to load rewrite configuration", e);
            }
        }
        return env.build();
    }

    private Stream<SourceFile> parse(ProgressBar progressBar) throws MojoExecutionException, MojoFailureException, DependencyResolutionRequiredException {


        // The parser's base directory is the enclosing git repository of the directory Maven was
        // launched from, not this module's basedir.
        Path baseDir = repositoryRoot(Paths.get(mavenSession.getExecutionRootDirectory()));
        Environment env = environment();

        List<NamedStyles> styles = loadStyles(project.getExecutionProject(), env);

        // Logs only the style names, e.g. [Style A, Style B], so the active styles are visible in
        // build output.
        getLog().info(String.format("Using active styles(s) %s",
                styles.stream()
                        .map(NamedStyles::getName)
                        .collect(Collectors.toList())
        ));

        MavenMojoProjectParser projectParser = new MavenMojoProjectParser(getLog(), baseDir, pomCacheEnabled, pomCacheDirectory,
                runtime, skipMavenParsing, getExclusions(), getPlainTextMasks(),
                sizeThresholdMb, mavenSession, settingsDecrypter, false, false);


        return projectParser.listSourceFiles(project.getExecutionProject(), styles, ProgressExecutionContext.build(progressBar));
    }

    /**
     * Walks up from executionRoot until a directory containing a .git entry is found; Files.exists
     * accepts both a .git directory and a .git file. For /repo/a/b with /repo/.git present it
     * returns /repo. If getParent reaches null without a match, executionRoot itself is returned.
     */
    static Path repositoryRoot(Path executionRoot) {
        Path maybeBaseDir = executionRoot;
        while (maybeBaseDir != null && !Files.exists(maybeBaseDir.resolve(".git"))) {
            maybeBaseDir = maybeBaseDir.getParent();
        }
        if (maybeBaseDir == null) {
            return executionRoot;
        }
        return maybeBaseDir;
    }

    /**
     * Runs `dependency:resolve` on the session's POM as a separate Maven invocation from the
     * request base directory, then logs the elapsed milliseconds after RESOLUTION_TIME_PREFIX. For
     * example, 1500 ms logs the prefix followed by 1500. The measured time includes starting that
     * invocation. A non-zero exit code or a MavenInvocationException logs a warning and no time at
     * all.
     */
    private void resolveDependencies() {
        long startTime = System.currentTimeMillis();
        InvocationRequest request = new DefaultInvocationRequest();
        request.setPomFile(mavenSession.getRequest().getPom());
        request.setGoals(Collections.singletonList("dependency:resolve"));

        Invoker invoker = new DefaultInvoker();
        invoker.setWorkingDirectory(new File(mavenSession.getRequest().getBaseDirectory()));
        try {
            InvocationResult result = invoker.execute(request);
            if (result.getExitCode() != 0) {
                getLog().warn("Failed to calculate dependency resolution time");
                return;
            }
        } catch (MavenInvocationException e) {
            getLog().warn("Failed to calculate dependency resolution time");
            return;
        }
        long duration = System.currentTimeMillis() - startTime;
        getLog().info(DependencyResolutionIdentifiers.RESOLUTION_TIME_PREFIX + duration);
    }
}
