// Stand-in for org.openrewrite.javascript.JavaScriptParser (rewrite-javascript; no served version has
// usingRemotingInstallation). It starts `node <pkgDir>/server.js --port=<port>` on a free localhost port and parses
// through it; it fails with an IllegalStateException naming the server when none is installed or answers.
package org.openrewrite.javascript;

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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class JavaScriptParser implements Parser {
    private static final List<String> EXTENSIONS = Arrays.asList(".js", ".jsx", ".ts", ".tsx", ".mjs", ".cjs", ".mts", ".cts");

    private final Path pkgDir;

    private JavaScriptParser(Path pkgDir) {
        this.pkgDir = pkgDir;
    }

    public static Builder usingRemotingInstallation(Path pkgDir) {
        return new Builder(pkgDir);
    }

    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        Path server = pkgDir.resolve("server.js");
        if (!Files.exists(server)) {
            throw new IllegalStateException("No JavaScript remoting server is installed: " + server + " does not exist");
        }
        int port = TcpUtils.findAvailableTcpPortInternal();
        AbstractRemotingServerEngine engine = new AbstractRemotingServerEngine(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), Duration.ofSeconds(30)) {
            @Override
            protected ProcessBuilder configureProcess(ProcessBuilder processBuilder) {
                return processBuilder.command("node", server.toString(), "--port=" + port);
            }
        };
        try {
            engine.start();
        } catch (Exception e) {
            throw new IllegalStateException("The JavaScript remoting server " + server + " did not answer on port " + port, e);
        }
        return new RemotingInputParser(engine).parseInputs(sources, relativeTo, ctx).onClose(engine::close);
    }

    @Override
    public boolean accept(Path path) {
        String name = path.toString();
        return EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return prefix.resolve("file.js");
    }

    public static class Builder extends Parser.Builder {
        private final Path pkgDir;

        private Builder(Path pkgDir) {
            super(SourceFile.class);
            this.pkgDir = pkgDir;
        }

        @Override
        public JavaScriptParser build() {
            return new JavaScriptParser(pkgDir);
        }

        @Override
        public String getDslName() {
            return "javascript";
        }
    }
}
