// Stand-in for org.openrewrite.python.PythonParser (rewrite-python; no served version has usingRemotingInstallation).
// A remoting parser starts `<executable> <pkgDir>/server.py --port=<port> [--log-file=<logFile>]` on a free localhost
// port and parses through it; it fails with an IllegalStateException naming the server when none is installed or
// answers. A parser from builder() only decides which paths are accepted.
package org.openrewrite.python;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.remote.AbstractRemotingServerEngine;
import org.openrewrite.remote.RemotingInputParser;
import org.openrewrite.remote.TcpUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class PythonParser implements Parser {
    private final @Nullable Path pkgDir;
    private final String executable;
    private final @Nullable Path logFile;
    private final Duration timeout;

    private PythonParser(Builder builder) {
        this.pkgDir = builder.pkgDir;
        this.executable = builder.executable;
        this.logFile = builder.logFile;
        this.timeout = builder.timeout;
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public static Builder usingRemotingInstallation(Path pkgDir) {
        return new Builder(pkgDir);
    }

    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        // A parser from builder() only accepts paths in this stub and throws here when asked to
        // parse, unlike rewrite-python, where a parser built from builder() parses Python sources.
        if (pkgDir == null) {
            throw new IllegalStateException("This PythonParser only decides accepted paths; build it with usingRemotingInstallation(Path) to parse");
        }
        Path server = pkgDir.resolve("server.py");
        if (!Files.exists(server)) {
            throw new IllegalStateException("No Python remoting server is installed: " + server + " does not exist");
        }
        int port = TcpUtils.findAvailableTcpPortInternal();
        AbstractRemotingServerEngine engine = new AbstractRemotingServerEngine(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout) {
            @Override
            protected ProcessBuilder configureProcess(ProcessBuilder processBuilder) {
                processBuilder.command(executable, server.toString(), "--port=" + port);
                if (logFile != null) {
                    processBuilder.command().add("--log-file=" + logFile);
                }
                return processBuilder;
            }
        };
        try {
            engine.start();
        } catch (Exception e) {
            throw new IllegalStateException("The Python remoting server " + server + " did not answer on port " + port, e);
        }
        return new RemotingInputParser(engine).parseInputs(sources, relativeTo, ctx).onClose(engine::close);
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".py");
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return prefix.resolve("file.py");
    }

    public static class Builder extends Parser.Builder {
        private final @Nullable Path pkgDir;
        private String executable = "python3";
        private @Nullable Path logFile;
        // Bounds the server's start
        private Duration timeout = Duration.ofSeconds(30);

        private Builder(@Nullable Path pkgDir) {
            super(SourceFile.class);
            this.pkgDir = pkgDir;
        }

        public Builder executable(String executable) {
            this.executable = executable;
            return this;
        }

        public Builder logFile(Path logFile) {
            this.logFile = logFile;
            return this;
        }

        public Builder parseTimeout(long timeout, TimeUnit unit) {
            this.timeout = Duration.ofMillis(unit.toMillis(timeout));
            return this;
        }

        @Override
        public PythonParser build() {
            return new PythonParser(this);
        }

        @Override
        public String getDslName() {
            return "python";
        }
    }
}
