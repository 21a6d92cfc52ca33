/*
 * Discovers Node.js installations, each pairing a node executable with an npm executable and the
 * version node reports, and picks the one a repository's configuration asks for. installed fills a
 * static list once, in priority order: user-configured paths, the node on $PATH, then the results
 * of `where node` on Windows or `which node` on Linux and macOS, each group sorted newest first.
 * configured matches the configured selector against each installation's names and throws when
 * nothing matches. The list is filled by the first call to installed and reused afterwards, even
 * when a later call passes a different repository.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Repository;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.utils.OperatingSystem;

import java.lang.module.ModuleDescriptor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

@Value
public class NodeInstallation {

    /**
     * Shared cache filled on the first call to installed; the repository of that first call
     * decides which user-provided entries it holds.
     */
    private static final List<NodeInstallation> INSTALLED = new ArrayList<>();

    /**
     * Records how an installation was found; description is its display label.
     */
    public enum Tool {
        Path("$PATH"),
        OperatingSystem("OS directory"),
        UserProvided("User provided");

        @Getter
        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }

    Tool tool;
    Path nodeExecutable;
    Path npmExecutable;
    String version;

    /**
     * Parses the text before the first dot, e.g. "20.11.1" gives 20; a non-numeric first part
     * becomes a CommandException.
     */
    public final int getMajorVersion() {
        try {
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse Node.js version: " + version, e);
        }
    }

    /**
     * Returns the names by which this Node.js installation can be selected:
     * the full version, the major version and each version prefix.
     *
     * @return A list of names that match this Node.js installation.
     */
    public final List<String> getNames() {
        // For "20.11.1" this yields 20.11.1, 20, 20, 20.11, 20.11.1; duplicates are harmless
        // because callers only use contains.
        List<String> names = new ArrayList<>(Arrays.asList(version, Integer.toString(getMajorVersion())));
        StringJoiner joiner = new StringJoiner(".");
        for (String versionPart : version.split("\\.")) {
            joiner.add(versionPart);
            names.add(joiner.toString());
        }
        return names;
    }

    public static Optional<NodeInstallation> configured(@Nullable Repository repository) {
        String configuredNodeVersion = GlobalConfig.getInstance().getNodeSelectedInstallation().lookup(repository);
        // Blank or "auto" means no version is pinned, so the empty result leaves the choice to the
        // caller.
        if (StringUtils.isBlank(configuredNodeVersion) || "auto".equals(configuredNodeVersion)) {
            return Optional.empty();
        }
        // First match in installed order wins, so a selector of "18" picks a user-provided 18.x
        // ahead of one found on $PATH.
        Optional<NodeInstallation> found = installed(repository).stream()
                .filter(nodeInstallation ->  nodeInstallation.getNames().contains(configuredNodeVersion))
                .findFirst();
        if (found.isPresent()) {
            return found;
        }
        // A pinned version that is absent is an error rather than an empty result.
        String message = String.format("Could not find a version of Node.js that matched the requirement `%s`", configuredNodeVersion);
        throw new CommandException(message, "Install a version of Node.js that satisfies the requirements of the repository.",
                "List detected and configured Node.js installations through `mod config node installations list`",
                "Configure a Node.js installation for use through `mod config node installations edit`"
        );
    }

    public static List<NodeInstallation> installed(@Nullable Repository repository) {
        // Order sets priority for configured(): user-provided, $PATH, then OS lookups. The selected
        // installation is picked from this list by configured(), so it is not looked up here.
        // Entries are not deduplicated.
        if (INSTALLED.isEmpty()) {
            addNodes(userProvided(repository));

            pathNode().ifPresent(INSTALLED::add);

            addNodes(windows());

            addNodes(linux());
        }
        return INSTALLED;
    }

    private static List<NodeInstallation> userProvided(@Nullable Repository repository) {
        // A null lookup means no configured paths; paths that are missing or fail to run are
        // dropped by installation.
        List<Path> configuredNodes = GlobalConfig.getInstance().getNodeInstallations().lookup(repository);
        if (configuredNodes == null) {
            return Collections.emptyList();
        }
        return configuredNodes.stream()
                .map(userProvidedNode -> installation(userProvidedNode, Tool.UserProvided))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Use `node` on the $PATH.
     */
    static Optional<NodeInstallation> pathNode() {
        try {
            // Runs the bare name "node" or "node.exe" so the shell resolves it through the PATH;
            // any failure, including a missing npm, yields an empty result.
            return Optional.ofNullable(fromCmd(Paths.get(node()), Tool.Path));
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    private static String node() {
        return "node" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    private static List<NodeInstallation> windows() {
        if (OperatingSystem.isWindows()) {
            List<NodeInstallation> nodes = new ArrayList<>();
            Path pwd = Paths.get(".");
            try {
                // `where` can print several matches, one per line, and each is checked separately.
                String env = new ExecShell("where node", pwd, null).readString();
                for (String path : env.split("\\R")) {
                    runtimeFromNodeExecutable(Paths.get(path)).ifPresent(nodes::add);
                }
            } catch (ExecShell.Failed ignored) {
            }
            return nodes;
        }
        return Collections.emptyList();
    }

    static List<NodeInstallation> linux() {
        // Shared by Linux and macOS, both of which have which and readlink.
        if (OperatingSystem.isLinux() || OperatingSystem.isMacOS()) {
            List<NodeInstallation> nodes = new ArrayList<>();
            Path pwd = Paths.get(".");
            try {
                String which = new ExecShell("which node", pwd, null).readString().trim();
                if (!which.isEmpty()) {
                    // readlink -f follows symlinks, so the stored path is the real executable
                    // rather than the link on the PATH.
                    which = new ExecShell("readlink", pwd, null).arg("-f", which).readString().trim();
                    installation(Paths.get(which), Tool.Path).ifPresent(nodes::add);
                }
            } catch (Throwable ignored) {
            }

            return nodes;
        }
        return Collections.emptyList();
    }

    private static void addNodes(List<NodeInstallation> runtimes) {
        // Sorts a copy so the caller's list is left untouched.
        List<NodeInstallation> sorted = new ArrayList<>(runtimes);
        // Newest first, comparing the version parts as numbers, so "18.2.0" sorts ahead of "9.1.0".
        sorted.sort(Comparator.comparing((NodeInstallation node) -> ModuleDescriptor.Version.parse(node.getVersion())).reversed());
        INSTALLED.addAll(sorted);
    }

    private static Optional<NodeInstallation> runtimeFromNodeExecutable(Path nodeExecutable) {
        // Skips lines from `where` that do not name an existing file.
        if (!Files.exists(nodeExecutable)) {
            return Optional.empty();
        }
        return installation(nodeExecutable, Tool.Path);
    }

    public static Optional<NodeInstallation> installation(Path nodeExecutable, Tool tool) {
        // Any failure to run the executable or locate npm is swallowed, so a broken installation
        // is simply left out.
        if (!Files.exists(nodeExecutable)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(fromCmd(nodeExecutable, tool));
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }

    /**
     * Runs `<cmd> --version` and strips a leading "v", so "v20.11.1" becomes "20.11.1".
     */
    private static @Nullable NodeInstallation fromCmd(Path cmd, Tool tool) {
        String version = new ExecShell(cmd, Paths.get("."), null).arg("--version")
                .readString().trim();
        version = version.startsWith("v") ? version.substring(1) : version;

        // Try to find npm next to the node executable first
        Path npm = cmd.resolveSibling(OperatingSystem.isWindows() ? "npm.cmd" : "npm");
        if (!Files.exists(npm)) {
            // Fall back to the npm found on the $PATH
            try {
                String npmName = OperatingSystem.isWindows() ? "npm.cmd" : "npm";
                // Falls back to asking which for the npm name; any failure leaves npm null.
                npm = Paths.get(new ExecShell("which", Paths.get("."), null)
                        .arg(npmName)
                        .readString().trim());
            } catch (Throwable ignored) {
                npm = null;
            }
        }

        // Throwing here makes installation and pathNode drop a node that has no usable npm.
        if (npm == null || !Files.exists(npm)) {
            throw new CommandException("npm executable not found alongside node executable at " + cmd);
        }
        return version == null ? null : new NodeInstallation(tool, cmd, npm, version);
    }
}
