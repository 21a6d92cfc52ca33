/*
 * Finds dotnet executables and picks the one the configuration asks for. installed probes each
 * configured executable, then the dotnet on the PATH, by running it with --version, and keeps
 * those that answer. configured matches the selected value against each candidate's full version
 * and major version. A probe that fails just drops that candidate.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Repository;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

/**
 * One dotnet executable and the version that `dotnet --version` reports.
 */
@Value
public class DotNetInstallation {
    Path executable;
    String version;

    /**
     * The installation that `dotnet.selectedInstallation` names by version or major version; empty
     * when the selection is "auto".
     */
    public static Optional<DotNetInstallation> configured(@Nullable Repository repository) {
        String selected = GlobalConfig.getInstance().getDotnetSelectedInstallation().lookup(repository);
        if (StringUtils.isBlank(selected) || "auto".equals(selected)) {
            return Optional.empty();
        }
        for (DotNetInstallation installation : installed(repository)) {
            // "8" selects an installation that reports 8.0.404, and so does "8.0.404". The first
            // match in list order wins, so a configured executable comes before the one found on
            // the PATH.
            if (installation.version.equals(selected) || Integer.toString(installation.getMajorVersion()).equals(selected)) {
                return Optional.of(installation);
            }
        }
        throw new CommandException(String.format("Could not find a dotnet installation that matched the requirement `%s`", selected),
                "Add a dotnet installation of that version to `dotnet.installations`, or change `dotnet.selectedInstallation`.");
    }

    /**
     * The executables of `dotnet.installations` that run, then `dotnet` on the PATH.
     */
    public static List<DotNetInstallation> installed(@Nullable Repository repository) {
        List<DotNetInstallation> installations = new ArrayList<>();
        for (Path executable : GlobalConfig.getInstance().getDotnetInstallations().get(repository)) {
            installation(executable).ifPresent(installations::add);
        }
        // The bare name is resolved through the PATH when the process starts.
        installation(Paths.get(OperatingSystem.isWindows() ? "dotnet.exe" : "dotnet")).ifPresent(installations::add);
        return installations;
    }

    /**
     * "8.0.404" gives 8.
     */
    public int getMajorVersion() {
        try {
            // A version without dots, such as 9, parses whole. A first part that is not a number
            // raises a CommandException.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse dotnet version: " + version, e);
        }
    }

    private static Optional<DotNetInstallation> installation(Path executable) {
        try {
            // Runs in the current directory and discards error output, because no log is given.
            String version = new ExecShell(executable, Paths.get("."), null).arg("--version").readString().trim();
            return Optional.of(new DotNetInstallation(executable, version));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
