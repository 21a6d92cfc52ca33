package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.config.GlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.polyglot.ProgressBar;

/**
 * A JDK home and the version that its release file names, for example "17.0.15" or "1.8.0_392".
 */
@Value
public class JavaRuntime {
    Path javaHome;
    String version;

    /**
     * The JDK that `java.selectedJdk` names by version or major version, from those in `java.jdks` and
     * the running one; empty when the selection is "auto".
     */
    public static Optional<JavaRuntime> configuredJavaRuntime(Repository repository) {
        String selected = GlobalConfig.getInstance().getSelectedJdk().resolve(repository);
        if (StringUtils.isBlank(selected) || "auto".equals(selected)) {
            return Optional.empty();
        }
        for (JavaRuntime runtime : candidates(repository)) {
            if (runtime.version.equals(selected) || Integer.toString(runtime.getMajorVersion()).equals(selected)) {
                return Optional.of(runtime);
            }
        }
        throw new CommandException(String.format("Could not find a JDK that matched the requirement `%s`", selected),
                "Add a JDK of that version to `java.jdks`, or change `java.selectedJdk`.");
    }

    /**
     * The running JVM when no version is asked for or it is one of them, else the first of
     * `java.jdks` that is; the running JVM when nothing else fits.
     */
    public static JavaRuntime selectJavaHome(List<Integer> acceptableVersions, ProgressBar progressBar, Repository repository, Path buildDir) {
        List<JavaRuntime> candidates = candidates(repository);
        JavaRuntime running = candidates.get(candidates.size() - 1);
        if (acceptableVersions.isEmpty() || acceptableVersions.contains(running.getMajorVersion())) {
            return running;
        }
        return candidates.stream()
                .filter(runtime -> acceptableVersions.contains(runtime.getMajorVersion()))
                .findFirst()
                .orElse(running);
    }

    public int getMajorVersion() {
        String[] parts = version.split("[._+-]");
        return Integer.parseInt("1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0]);
    }

    /**
     * The configured JDKs that can be read, then the running one.
     */
    private static List<JavaRuntime> candidates(Repository repository) {
        List<JavaRuntime> candidates = new ArrayList<>();
        for (Path jdk : GlobalConfig.getInstance().getJdks().get(repository)) {
            JavaRuntime runtime = of(jdk);
            if (runtime != null) {
                candidates.add(runtime);
            }
        }
        candidates.add(new JavaRuntime(Paths.get(System.getProperty("java.home")),
                System.getProperty("java.version")));
        return candidates;
    }

    private static @Nullable JavaRuntime of(Path javaHome) {
        Properties release = new Properties();
        try (InputStream in = Files.newInputStream(javaHome.resolve("release"))) {
            release.load(in);
        } catch (IOException e) {
            return null;
        }
        String version = release.getProperty("JAVA_VERSION");
        return version == null ? null : new JavaRuntime(javaHome, version.replace("\"", ""));
    }
}
