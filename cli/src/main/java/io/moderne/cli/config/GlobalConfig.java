/*
 * Holds the CLI's settings as one lazily created shared instance, with one setting object per
 * property key, and exposes each through a getter typed as ConfigLookup or RepositoryConfigs. Many
 * settings take read and write converters that turn stored strings into typed values such as Path,
 * Duration or CloneProtocol and back. The Maven settings and truststore converters also check or
 * copy files while parsing. Some settings receive this instance so they can consult sibling
 * settings: the build partitions fall back to the build steps, and the recipe stores check the
 * no-default-repository flags. jvmArguments assembles JVM options, a debug agent and SSL
 * properties for a target Java runtime.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.JavaRuntime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

public final class GlobalConfig {

    /**
     * Created by the first getInstance call and returned by every later call. Creating it builds
     * all settings below in declaration order.
     */
    private static GlobalConfig INSTANCE;

    private final StringSetting licenseKey = new StringSetting("license.key");
    /**
     * Settings built with this receive the config before construction finishes. Those that use it,
     * such as BuildPartitionsSetting and the recipe store settings, do so only inside lookups,
     * after every field has been set.
     */
    private final BooleanSetting indexRecipes = new IndexRecipesSetting(this, "feature.indexRecipes");

    private final ScmConfigSetting scmConfigurations = new ScmConfigSetting("scm.configurations");

    /**
     * Package-private because BuildPartitionsSetting reads it directly for its fallback when no
     * partitions are configured.
     */
    final BuildStepSetting buildSteps = new BuildStepSetting("build.steps");
    private final BuildPartitionsSetting buildPartitions = new BuildPartitionsSetting(this, "build.partitions");
    /**
     * Reading upper-cases each stored name before Enum.valueOf, so "ssh" and "Ssh" both give SSH,
     * and an unknown name throws IllegalArgumentException. Writing stores the constant names, so
     * values come back upper-case.
     */
    private final CloneProtocolsSetting cloneProtocols = new CloneProtocolsSetting(this, "clone.protocols",
            (Function<List<String>, List<CloneProtocol>>) protocols -> protocols.stream().map(String::toUpperCase).map(CloneProtocol::valueOf)
                    .collect(Collectors.toList()),
            (Function<List<CloneProtocol>, List<String>>) protocols -> protocols.stream().map(Enum::name).collect(Collectors.toList()));
    /**
     * RepositoryConfigs.of pairs the setting with a message and hint lines written in Jansi's
     * @|bold ...|@ markup. Ansi.render turns the same markup into styled text in the Maven
     * settings parser below.
     */
    private final RepositoryConfigs<Tenant> tenant = RepositoryConfigs.of(new TenantSetting(this),
            "No Moderne tenant has been configured",
            "Run @|bold mod config moderne edit|@ to add a tenant configuration.");
    private final RepositoryConfigs<User> user = RepositoryConfigs.of(new UserSetting(this),
            "No user has been configured",
            "Run @|bold mod config user edit|@ to set an active user or use @|bold git config|@ to set @|bold " +
                    "user.name|@ and @|bold user.email|@.");
    /**
     * Uses the plain ConfigArtifactsSetting, while the three recipe stores use subclasses that
     * supply a public default repository.
     */
    private final RepositoryConfigs<ArtifactStore> lstsArtifacts = RepositoryConfigs.of(
            new ConfigArtifactsSetting("lsts.artifacts"),
            "No LST artifact store configured",
            "Run @|bold mod config lsts artifacts artifactory edit|@ to configure Artifactory.",
            "Run @|bold mod config lsts artifacts maven edit|@ to configure a Maven-formatted artifact repository.");
    /**
     * The default store built here checks noMavenCentral, which is declared further down. That
     * works because the check runs inside getDefault, not during construction.
     */
    private final RepositoryConfigs<ArtifactStore> recipesArtifacts = RepositoryConfigs.of(
            new RecipesArtifactsSetting(this, "recipes.artifacts"),
            "No recipe artifact store configured and default repositories are disabled. @|bold Recipe resolution is " +
                    "not possible with this configuration.|@",
            "Run @|bold mod config recipes artifacts artifactory edit|@ to configure Artifactory.",
            "Run @|bold mod config recipes artifacts maven edit|@ to configure a Maven-formatted " +
            "artifact repository.",
            "Run @|bold mod config recipes artifacts default-repositories enable|@ to enable default repositories.");

    /**
     * Same message and hints as the Maven recipe store except the second hint; its default store
     * checks noNugetOrg instead.
     */
    private final RepositoryConfigs<ArtifactStore> recipesNugetArtifacts = RepositoryConfigs.of(
            new RecipesNugetArtifactsSetting(this, "recipes.nuget.artifacts"),
            "No recipe artifact store configured and default repositories are disabled. @|bold Recipe resolution is " +
                    "not possible with this configuration.|@",
            "Run @|bold mod config recipes artifacts artifactory edit|@ to configure Artifactory.",
            "Run @|bold mod config recipes artifacts nuget edit|@ to configure a Nuget-formatted packages " +
            "repository.",
            "Run @|bold mod config recipes artifacts default-repositories enable|@ to enable default repositories.");

    private final RepositoryConfigs<ArtifactStore> recipesNpmArtifacts = RepositoryConfigs.of(
            new RecipesNpmArtifactsSetting(this, "recipes.npm.artifacts"),
            "No recipe artifact store configured and default repositories are disabled. @|bold Recipe resolution is " +
                    "not possible with this configuration.|@",
            "Run @|bold mod config recipes artifacts artifactory edit|@ to configure Artifactory.",
            "Run @|bold mod config recipes artifacts npm edit|@ to configure a NPM-formatted packages " +
            "repository.",
            "Run @|bold mod config recipes artifacts default-repositories enable|@ to enable default repositories.");

    /**
     * Reading turns each stored string into a Path with no checks. Writing canonicalizes every
     * path, resolving relative parts and symlinks, and rethrows IOException as
     * UncheckedIOException so the lambda fits the Function type.
     */
    private final JdksSetting jdks = new JdksSetting(this, "java.jdks",
            (Function<List<String>, List<Path>>) locs -> locs.stream().map(Paths::get).collect(Collectors.toList()),
            (Function<List<Path>, List<String>>) locs -> locs.stream().map(p -> {
                try {
                    return p.toFile().getCanonicalFile().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.toList()));

    /**
     * jvmArguments reads these with the repository, unlike the SSL settings.
     */
    private final ConvertedSetting<List<String>> javaOptions = new ConvertedSetting<>("java.options");

    private final JavaSelectedJdkSetting selectedJdk = new JavaSelectedJdkSetting(this, "java.selectedJdk");

    /**
     * Same path converters as jdks, so stored installation paths are canonical.
     */
    private final DotnetInstallationsSetting dotnetInstallations = new DotnetInstallationsSetting(this,
            "dotnet.installations",
            (Function<List<String>, List<Path>>) locs -> locs.stream().map(Paths::get).collect(Collectors.toList()),
            (Function<List<Path>, List<String>>) locs -> locs.stream().map(p -> {
                try {
                    return p.toFile().getCanonicalFile().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.toList()));

    private final DotnetSelectedInstallationSetting dotnetSelectedInstallation = new DotnetSelectedInstallationSetting(
            this, "dotnet.selectedInstallation");

    private final NodeInstallationsSetting nodeInstallations = new NodeInstallationsSetting(this,
            "node.installations",
            (Function<List<String>, List<Path>>) locs -> locs.stream().map(Paths::get).collect(Collectors.toList()),
            (Function<List<Path>, List<String>>) locs -> locs.stream().map(p -> {
                try {
                    return p.toFile().getCanonicalFile().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.toList()));

    private final NodeSelectedInstallationSetting nodeSelectedInstallation = new NodeSelectedInstallationSetting(
            this, "node.selectedInstallation");

    private final StringSetting bazelExecutable = new StringSetting("bazel.executable");

    private final ConvertedSetting<List<String>> bazelBuildArguments = new ConvertedSetting<>("bazel.build.arguments");

    /**
     * Timeouts are stored as ISO-8601 durations. Duration.parse reads "PT2H30M" as two and a half
     * hours, toString writes it back the same way, and malformed text throws
     * DateTimeParseException.
     */
    private final BazelBuildTimeoutSetting bazelBuildTimeout = new BazelBuildTimeoutSetting(this, "bazel.build.timeout",
            (Function<String, Duration>) Duration::parse,
            (Function<Duration, String>) Duration::toString);

    private final DotnetBuildTimeoutSetting dotnetBuildTimeout = new DotnetBuildTimeoutSetting(this, "dotnet.build.timeout",
            (Function<String, Duration>) Duration::parse,
            (Function<Duration, String>) Duration::toString);

    private final NodeBuildTimeoutSetting nodeBuildTimeout = new NodeBuildTimeoutSetting(this, "node.build.timeout",
            (Function<String, Duration>) Duration::parse,
            (Function<Duration, String>) Duration::toString);

    private final RunTimeoutSetting runTimeout = new RunTimeoutSetting(this, "run.timeout",
            (Function<String, Duration>) Duration::parse,
            (Function<Duration, String>) Duration::toString);

    /**
     * The converter accepts either a literal path or a reference to an environment variable
     * holding one, and returns only for an existing regular file.
     */
    private final ConvertedSetting<Path> mavenSettings = new ConvertedSetting<>("maven.settings", settings -> {
        // Matches the whole value as $NAME or ${NAME}, each brace optional, where NAME has no $ or
        // braces. "${MVN_SETTINGS}" captures MVN_SETTINGS, while "/a/$B/c" does not match and is
        // used as a path.
        Pattern p = Pattern.compile("^\\$\\{?([^${}]+)}?$");
        Matcher m = p.matcher(settings);
        Path path;
        if (m.matches()) {
            String envName = m.group(1);
            // An unset variable fails here with two hints, instead of failing later as a missing
            // file.
            if (System.getenv(envName) == null) {
                throw new CommandException("Missing maven settings environment variable " + envName,
                        Ansi.ansi().render("Set environment variable @|bold " + envName +
                                "|@ to a valid maven settings.xml path").toString(),
                        Ansi.ansi().render("Run @|bold mod config maven settings edit|@ with a new environment variable or valid path").toString());
            }
            path = Paths.get(System.getenv(envName));
        } else {
            // Anything not matching the variable pattern is taken as a path, tilde included.
            path = Paths.get(settings);
        }

        // Only a tilde followed by the platform separator is expanded. With user.home /home/u,
        // "~/m2/settings.xml" becomes /home/u/m2/settings.xml, while "~u2/x" is left for
        // toAbsolutePath to resolve against the working directory.
        if (path.toString().startsWith("~" + FileSystems.getDefault().getSeparator())) {
            // quoteReplacement keeps backslashes and dollar signs in the home directory literal;
            // replaceFirst would otherwise read them as escapes or group references.
            path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }

        path = path.toAbsolutePath();
        // Directories and missing paths are rejected, so a parsed value always names a regular
        // file that existed at parse time.
        if (!path.toFile().isFile()) {
            throw new CommandException("Maven settings file does not exist " + path);
        }
        try {
            // The canonical form drops dot segments and resolves symlinks, so equal files yield
            // equal stored paths.
            return path.toFile().getCanonicalFile().toPath();
        } catch (IOException e) {
            throw new CommandException("Failed to canonicalize the Maven settings file path", e);
        }
    }, Path::toString);

    /**
     * Converted through toTrustStorePath, so reading a path that contains a space copies the file
     * as a side effect.
     */
    private final ConvertedSetting<Path> trustStore = new ConvertedSetting<>(
            "javax.net.ssl.trustStore", GlobalConfig::toTrustStorePath,
            Path::toString);
    private final StringSetting trustStoreType = new StringSetting("javax.net.ssl.trustStoreType");
    private final StringSetting trustStoreProvider = new StringSetting("javax.net.ssl.trustStoreProvider");
    private final StringSetting trustStorePassword = new StringSetting("javax.net.ssl.trustStorePassword");

    private final ConvertedSetting<Path> keyStore = new ConvertedSetting<>(
            "javax.net.ssl.keyStore", Paths::get, Path::toString);
    private final StringSetting keyStoreType = new StringSetting("javax.net.ssl.keyStoreType");
    private final StringSetting keyStoreProvider = new StringSetting("javax.net.ssl.keyStoreProvider");
    private final StringSetting keyStorePassword = new StringSetting("javax.net.ssl.keyStorePassword");

    private final ProxySetting proxy = new ProxySetting(this);

    private final ConvertedSetting<List<String>> gradleBuildArguments = new ConvertedSetting<>("gradle.build.arguments");

    @Deprecated
    private final StringSetting gradleBuildRoot = new StringSetting("gradle.build.root");

    private final GradleBuildTimeoutSetting gradleBuildTimeout = new GradleBuildTimeoutSetting(this, "gradle.build.timeout",
            (Function<String, Duration>) Duration::parse,
            (Function<Duration, String>) Duration::toString);

    private final ConvertedSetting<List<String>> mavenBuildArguments = new ConvertedSetting<>("maven.build.arguments");

    private final MavenBuildTimeoutSetting mavenBuildTimeout = new MavenBuildTimeoutSetting(this, "maven.build.timeout",
            (Function<String, Duration>) Duration::parse,
            (Function<Duration, String>) Duration::toString);

    private final StringSetting buildActiveStyles = new StringSetting("build.activeStyles");

    @Deprecated
    private final ConvertedSetting<List<String>> gitlabBaseUrls = new ConvertedSetting<>("scm.gitlab.baseUrls");

    @Deprecated
    private final ConvertedSetting<List<String>> bitbucketBaseUrls = new ConvertedSetting<>("scm.bitbucket.baseUrls");

    /**
     * These flags default to false; when one is true, the matching recipe store setting returns no
     * default repository.
     */
    private final NoMavenCentralSetting noMavenCentral = new NoMavenCentralSetting(this, "feature.noMavenCentral");
    private final NoNugetOrgSetting noNugetOrg = new NoNugetOrgSetting(this, "feature.noNugetOrg");
    private final NoNpmJsOrgSetting noNpmJsOrg = new NoNpmJsOrgSetting(this, "feature.noNpmJsOrg");

    /**
     * Arguments come in a fixed order: the repository's java.options, then the debug agent, then
     * each truststore and keystore property. Unset settings add nothing, so with nothing
     * configured the result is empty. The SSL values come from the global get() and ignore the
     * repository.
     */
    public final List<String> jvmArguments(@Nullable JavaRuntime targetRuntime, @Nullable Repository repository, @Nullable
    Integer debugPort) {
        List<String> jvmArgs = new ArrayList<>();
        List<String> options = this.javaOptions.get(repository);
        if (options != null) {
            jvmArgs.addAll(options);
        }
        if (debugPort != null) {
            // runtimes before Java 9 take the port alone as the debug address
            String address = targetRuntime == null || targetRuntime.getMajorVersion() >= 9 ? "*:" : "";
            // Port 5005 gives address=*:5005 for a Java 11 or unknown runtime and address=5005 for
            // Java 8. suspend=y makes the JVM wait for a debugger before running.
            jvmArgs.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + address + debugPort);
        }
        // Each -D flag mirrors a standard javax.net.ssl system property and is added only when its
        // setting is non-null.
        if (this.trustStore.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.trustStore=" + this.trustStore.get());
        }
        if (this.trustStorePassword.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.trustStorePassword=" + this.trustStorePassword.get());
        }
        if (this.trustStoreProvider.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.trustStoreProvider=" + this.trustStoreProvider.get());
        }
        if (this.trustStoreType.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.trustStoreType=" + this.trustStoreType.get());
        }
        if (this.keyStore.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.keyStore=" + this.keyStore.get());
        }
        if (this.keyStorePassword.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.keyStorePassword=" + this.keyStorePassword.get());
        }
        if (this.keyStoreProvider.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.keyStoreProvider=" + this.keyStoreProvider.get());
        }
        if (this.keyStoreType.get() != null) {
            jvmArgs.add("-Djavax.net.ssl.keyStoreType=" + this.keyStoreType.get());
        }
        return jvmArgs;
    }

    /**
     * Returns the same object as getNoMavenCentralFeature.
     */
    public final ConfigLookup<Boolean> getNoMavenCentral() {
        return this.noMavenCentral;
    }

    /**
     * Returns the same object as getNoNugetOrgFeature.
     */
    public final ConfigLookup<Boolean> getNoNugetOrg() {
        return this.noNugetOrg;
    }

    /**
     * Builds the single instance on first use; every caller then shares its settings.
     */
    public static GlobalConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GlobalConfig();
        }
        return INSTANCE;
    }

    /**
     * FileSystems.getDefault().getPath joins path and more with the platform separator, and a
     * result without a space is returned untouched. A path with one, such as "/opt/my
     * certs/ts.jks", yields trust_store inside the configuration directory instead. The copy
     * overwrites any earlier one and is made again on every call.
     */
    private static Path toTrustStorePath(String path, String... more) {
        Path tsPath = FileSystems.getDefault().getPath(path, more);
        if (!tsPath.toString().contains(" ")) {
            return tsPath;
        }
        // The path contains a space, so the truststore is copied into the Moderne directory and that copy is used
        Path alternatePath = ConfigurationDirectory.dotModerne().resolve("trust_store");
        try {
            // A failed copy aborts the conversion with the destination named in the message,
            // rather than falling back to the original path.
            Files.copy(tsPath, alternatePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to copy truststore with spaces in path to " + alternatePath, e);
        }
        return alternatePath;
    }

    public final StringSetting getLicenseKey() {
        return licenseKey;
    }

    public final ConfigLookup<Boolean> getIndexRecipes() {
        return indexRecipes;
    }

    public final ConfigLookup<List<ScmConfiguration>> getScmConfigurations() {
        return scmConfigurations;
    }

    /**
     * Exposed as a ConfigLookup; its lookups apply the build-steps fallback in
     * BuildPartitionsSetting.
     */
    public final ConfigLookup<List<BuildPartition>> getBuildPartitions() {
        return buildPartitions;
    }

    public final ConfigLookup<List<CloneProtocol>> getCloneProtocols() {
        return cloneProtocols;
    }

    /**
     * Tenant and user are wrapped as RepositoryConfigs rather than bare lookups, carrying the
     * messages set above.
     */
    public final RepositoryConfigs<Tenant> getTenant() {
        return tenant;
    }

    public final RepositoryConfigs<User> getUser() {
        return user;
    }

    public final RepositoryConfigs<ArtifactStore> getLstsArtifacts() {
        return lstsArtifacts;
    }

    public final RepositoryConfigs<ArtifactStore> getRecipesArtifacts() {
        return recipesArtifacts;
    }

    public final RepositoryConfigs<ArtifactStore> getRecipesNugetArtifacts() {
        return recipesNugetArtifacts;
    }

    public final RepositoryConfigs<ArtifactStore> getRecipesNpmArtifacts() {
        return recipesNpmArtifacts;
    }

    public final ConfigLookup<List<Path>> getJdks() {
        return jdks;
    }

    public final ConfigLookup<List<String>> getJavaOptions() {
        return javaOptions;
    }

    public final ConfigLookup<String> getSelectedJdk() {
        return selectedJdk;
    }

    public final ConfigLookup<List<Path>> getDotnetInstallations() {
        return dotnetInstallations;
    }

    public final ConfigLookup<String> getDotnetSelectedInstallation() {
        return dotnetSelectedInstallation;
    }

    public final ConfigLookup<List<Path>> getNodeInstallations() {
        return nodeInstallations;
    }

    public final ConfigLookup<String> getNodeSelectedInstallation() {
        return nodeSelectedInstallation;
    }

    public final ConfigLookup<String> getBazelExecutable() {
        return bazelExecutable;
    }

    public final ConfigLookup<List<String>> getBazelBuildArguments() {
        return bazelBuildArguments;
    }

    public final ConfigLookup<Duration> getBazelBuildTimeout() {
        return bazelBuildTimeout;
    }

    public final ConfigLookup<Duration> getDotnetBuildTimeout() {
        return dotnetBuildTimeout;
    }

    public final ConfigLookup<Duration> getNodeBuildTimeout() {
        return nodeBuildTimeout;
    }

    public final ConfigLookup<Duration> getRunTimeout() {
        return runTimeout;
    }

    public final ConfigLookup<Path> getMavenSettings() {
        return mavenSettings;
    }

    public final ConfigLookup<Path> getTrustStore() {
        return trustStore;
    }

    public final ConfigLookup<String> getTrustStoreType() {
        return trustStoreType;
    }

    public final ConfigLookup<String> getTrustStoreProvider() {
        return trustStoreProvider;
    }

    public final ConfigLookup<String> getTrustStorePassword() {
        return trustStorePassword;
    }

    public final ConfigLookup<Path> getKeyStore() {
        return keyStore;
    }

    public final ConfigLookup<String> getKeyStoreType() {
        return keyStoreType;
    }

    public final ConfigLookup<String> getKeyStoreProvider() {
        return keyStoreProvider;
    }

    public final ConfigLookup<String> getKeyStorePassword() {
        return keyStorePassword;
    }

    public final ConfigLookup<ProxyConfig> getProxy() {
        return proxy;
    }

    public final ConfigLookup<List<String>> getGradleBuildArguments() {
        return gradleBuildArguments;
    }

    @Deprecated
    public final ConfigLookup<String> getGradleBuildRoot() {
        return gradleBuildRoot;
    }

    public final ConfigLookup<Duration> getGradleBuildTimeout() {
        return gradleBuildTimeout;
    }

    public final ConfigLookup<List<String>> getMavenBuildArguments() {
        return mavenBuildArguments;
    }

    public final ConfigLookup<Duration> getMavenBuildTimeout() {
        return mavenBuildTimeout;
    }

    public final ConfigLookup<String> getBuildActiveStyles() {
        return buildActiveStyles;
    }

    @Deprecated
    public final ConfigLookup<List<String>> getGitlabBaseUrls() {
        return gitlabBaseUrls;
    }

    @Deprecated
    public final ConfigLookup<List<String>> getBitbucketBaseUrls() {
        return bitbucketBaseUrls;
    }

    public final ConfigLookup<Boolean> getNoMavenCentralFeature() {
        return noMavenCentral;
    }

    public final ConfigLookup<Boolean> getNoNugetOrgFeature() {
        return noNugetOrg;
    }

    /**
     * The npm flag has one accessor, whereas the Maven and NuGet flags each have two that return
     * the same object.
     */
    public final ConfigLookup<Boolean> getNoNpmJsOrg() {
        return noNpmJsOrg;
    }
}
