/*
 * Builds C# LSTs for one solution by driving a dotnet remoting server rather than an external
 * build command. build finds a dotnet installation, checks its major version, and starts the
 * server engine with a capped timeout. It then runs execute on a shared single-thread executor
 * under that timeout. execute lists the solution's projects and writes one LST fragment per
 * project into the artifact directory. The version is known only after build, since validate does
 * nothing.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;
import org.openrewrite.remote.RemotingProjectParser;
import org.openrewrite.remote.csharp.DotNetRemotingServerEngine;

@RequiredArgsConstructor
public class DotNet extends ExternalBuildTool {

    /**
     * Shared by every instance, so C# builds run one at a time. A job queued behind another spends
     * part of its timeout waiting, because the wait is measured from submission.
     */
    private final static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Lowest accepted major version; an installation reporting major version 7 makes build fail
     * before the engine starts.
     */
    static final int DOTNET_MIN_VERSION = 8;

    private final Path rootDir;

    @Getter
    private final Path buildDir;

    @Getter
    private @Nullable Duration resolutionTime;

    private final Path solutionPath;

    private @Nullable String version;

    @Override
    public void validate(@Nullable Path buildLog) {
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Dotnet#build must be called prior to Dotnet#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        return findDotnetInstallation(null).getExecutable();
    }

    @Override
    public void build(BuildJob job, Path artifactDir, RemoteProgressBarReceiver progressBar) {
        Path buildLog = job.getBuildLog();
        try {
            progressBar.setExtraMessage("Asking dotnet to build the project.");

            // The version is recorded before the age check, so even a rejected installation leaves
            // getVersion with an answer.
            DotNetInstallation dotnetInstallation = findDotnetInstallation(job.getRepository());
            version = dotnetInstallation.getVersion();
            if (dotnetInstallation.getMajorVersion() < DOTNET_MIN_VERSION) {
                throw new IllegalStateException("The configured dotnet installation is too old. Please upgrade to at " +
                        "least version " + DOTNET_MIN_VERSION + ".");
            }

            Duration timeout = GlobalConfig.getInstance().getDotnetBuildTimeout().resolve(job.getRepository());
            ExecutionContext ctx = new InMemoryExecutionContext();
            try (DotNetRemotingServerEngine engine = DotNetRemotingServerEngine
                    .create(DotNetRemotingServerEngine.Config.builder()
                            .dotnetExecutable(dotnetInstallation.getExecutable().toString())
                            .logFilePath(buildLog.toString())
                            .timeoutInMilliseconds(
                                    (int) Long.min(
                                            Integer.MAX_VALUE,
                                            timeout.toMillis()
                                    )
                            )
                            .extractedDotnetBinaryDir(ConfigurationDirectory.dotModerne().resolve("rewrite-remote-csharp"))
                            .build()
                    )) {
                RemotingProjectParser parser = new RemotingProjectParser(engine);

                progressBar.setExtraMessage("Asking dotnet to build an LST.");
                // The try-with-resources block closes the engine once the wait below ends, whether
                // by completion, failure or timeout.
                Future<?> future = EXECUTOR.submit(() -> execute(
                        solutionPath,
                        artifactDir,
                        progressBar,
                        parser,
                        ctx
                ));

                try {
                    future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // Requests interruption of the worker so the single executor thread can be
                    // freed for later jobs, then rethrows to fail the build.
                    future.cancel(true);
                    throw e;
                } catch (ExecutionException e) {
                    // rethrow the underlying failure when there is one
                    Throwable cause = e;
                    if (e.getCause() != null) {
                        cause = e.getCause();
                    }
                    throw cause;
                }
            }
        } catch (Throwable t) {
            // Every failure, including the age check, timeouts and errors from execute, reaches
            // the user as one CommandException that points at the build log.
            throw CommandException
                    .builder("The dotnet build failed. ")
                    .suggest("Examine the log output at " + Links.link(buildLog, job.getRootDir()))
                    .cause(t)
                    .build();
        }
    }

    /**
     * Runs on the executor thread. Projects are handled in the order the parser lists them, and
     * the progress bar advances one step per written project.
     */
    public void execute(Path solutionPath, Path artifactDir, ProgressBar progressBar, RemotingProjectParser parser,
                         ExecutionContext ctx) {
        String cliVersion = Versions.getCliVersion();
        String astWriteVersion = Versions.getAstWriteVersion();
        try {
            progressBar.setExtraMessage("Listing projects in solution");
            List<Path> projectFiles = parser.findAllProjects(solutionPath, ctx)
                    .collect(Collectors.toList());

            for (Path projectFile : projectFiles) {
                // Shows only the last path element, so src/App/App.csproj is displayed as
                // App.csproj.
                progressBar.setExtraMessage(projectFile.getName(projectFile.getNameCount() - 1).toString());

                Stream<SourceFile> sourceFiles = parser.parseProjectSources(
                        projectFile,
                        solutionPath,
                        rootDir,
                        ctx);

                // Parsed sources pass through C#-enabled autodetection before being written,
                // tagged with DotNet provenance and both version strings read above.
                new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.DotNet)
                        .write(new Autodetections(sourceFiles).enableCSharp(), projectFile, artifactDir);

                progressBar.step();
            }
        } catch (IOException e) {
            // execute declares no checked exceptions, so I/O failures leave as
            // UncheckedIOException; build unwraps them from the ExecutionException.
            throw new UncheckedIOException(e);
        }
    }

    public DotNetInstallation findDotnetInstallation(Repository repository) {
        // An installation configured for the repository wins. Otherwise the first detected one is
        // used, and if none is found an IllegalStateException is thrown.
        return DotNetInstallation.configured(repository)
                .orElseGet(() ->
                        DotNetInstallation.installed(repository).stream()
                                .findFirst()
                                .orElseThrow(() -> new IllegalStateException("No dotnet installation found."))
                );
    }

    /**
     * Because this returns null, the base class cache never holds a value, and each call lands
     * here again.
     */
    @Override
    public @Nullable JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        // Java not required to build C# LSTs
        return null;
    }
}
