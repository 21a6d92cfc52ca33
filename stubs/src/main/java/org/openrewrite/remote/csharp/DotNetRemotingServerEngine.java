// Stand-in for org.openrewrite.remote.csharp.DotNetRemotingServerEngine (rewrite-remote-csharp, not served by any
// registry): starts `<dotnetExecutable> <extractedDotnetBinaryDir>/Rewrite.Server.dll --port=<port> --log-file=<logFilePath>`
// on a free localhost port, with NUGET_PACKAGES set to nugetPackagesFolder. When no server answers, the failure is
// AbstractRemotingServerEngine's own ("Rewrite Server has not started correctly").
package org.openrewrite.remote.csharp;

import lombok.Builder;
import lombok.Value;
import org.jspecify.annotations.Nullable;
import org.openrewrite.remote.AbstractRemotingServerEngine;
import org.openrewrite.remote.TcpUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;

public class DotNetRemotingServerEngine extends AbstractRemotingServerEngine {
    private final Config config;
    private final int port;

    private DotNetRemotingServerEngine(Config config, InetSocketAddress socket) {
        super(socket, Duration.ofMillis(config.getTimeoutInMilliseconds()));
        this.config = config;
        this.port = socket.getPort();
    }

    public static DotNetRemotingServerEngine create(Config config) {
        return new DotNetRemotingServerEngine(config,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), TcpUtils.findAvailableTcpPortInternal()));
    }

    @Override
    protected ProcessBuilder configureProcess(ProcessBuilder processBuilder) {
        processBuilder.command(config.getDotnetExecutable(),
                config.getExtractedDotnetBinaryDir().resolve("Rewrite.Server.dll").toString(),
                "--port=" + port,
                "--log-file=" + config.getLogFilePath());
        if (config.getNugetPackagesFolder() != null) {
            processBuilder.environment().put("NUGET_PACKAGES", config.getNugetPackagesFolder());
        }
        return processBuilder;
    }

    @Value
    @Builder
    public static class Config {
        String dotnetExecutable;
        String logFilePath;
        int timeoutInMilliseconds;
        Path extractedDotnetBinaryDir;
        @Nullable String nugetPackagesFolder;
    }
}
