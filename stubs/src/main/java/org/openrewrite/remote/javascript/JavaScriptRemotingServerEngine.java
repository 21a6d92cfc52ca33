// Stand-in for org.openrewrite.remote.javascript.JavaScriptRemotingServerEngine (rewrite-remote-javascript, not served
// by any registry): starts `<nodeExecutable> <extractedPackageJsonDir>/server.js --port=<port> --log-file=<logFilePath>`
// on a free localhost port, with npm_config_cache set to nodePackagesFolder. When no server answers, the failure is
// AbstractRemotingServerEngine's own ("Rewrite Server has not started correctly").
package org.openrewrite.remote.javascript;

import lombok.Builder;
import lombok.Value;
import org.jspecify.annotations.Nullable;
import org.openrewrite.remote.AbstractRemotingServerEngine;
import org.openrewrite.remote.TcpUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;

public class JavaScriptRemotingServerEngine extends AbstractRemotingServerEngine {
    private final Config config;
    private final int port;

    private JavaScriptRemotingServerEngine(Config config, InetSocketAddress socket) {
        super(socket, Duration.ofMillis(config.getTimeoutInMilliseconds()));
        this.config = config;
        this.port = socket.getPort();
    }

    public static JavaScriptRemotingServerEngine create(Config config) {
        return new JavaScriptRemotingServerEngine(config,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), TcpUtils.findAvailableTcpPortInternal()));
    }

    @Override
    protected ProcessBuilder configureProcess(ProcessBuilder processBuilder) {
        processBuilder.command(config.getNodeExecutable(),
                config.getExtractedPackageJsonDir().resolve("server.js").toString(),
                "--port=" + port,
                "--log-file=" + config.getLogFilePath());
        if (config.getNodePackagesFolder() != null) {
            processBuilder.environment().put("npm_config_cache", config.getNodePackagesFolder());
        }
        return processBuilder;
    }

    @Value
    @Builder
    public static class Config {
        String nodeExecutable;
        Path extractedPackageJsonDir;
        @Nullable String nodePackagesFolder;
        String logFilePath;
        int timeoutInMilliseconds;
    }
}
