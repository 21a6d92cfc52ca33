/*
 * Builds runnable or library JARs for the CLI's helper tools and installs them, with a pom beside
 * them where one exists, either into the local Maven repository under
 * io/moderne/<resourceName>/<cli version> or, for modjava, into the dotModerne directory. Contents
 * come from one of two sources: a bundled META-INF/<resourceName>/manifest.txt listing jars under
 * META-INF/lib whose entries are merged, or, when that is not bundled, local build output
 * directories plus dependency jars found on the classpath. A static set records every target path
 * handled in this process, so each artifact is built at most once per run, and an existing file is
 * rebuilt only when the CLI version is a SNAPSHOT. Merging threads one alreadyAdded set through
 * every source, so the first source to contribute an entry name wins and later duplicates are
 * dropped.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.PathUtils;
import org.openrewrite.maven.MavenSettings;

public class CliJarBuilder {

    // Paths already handled during this process, so they are not regenerated again
    private static final HashSet<Path> generatedPaths = new HashSet<>();

    /**
     * Returns the coordinates groupId:artifactId:version, e.g. resourceName modmaven gives
     * io.moderne:modmaven:<cli version>, whether or not anything was built. expectedResources are
     * entry names that must come from <resourceName>/src/main/resources, and they are checked only
     * on the build-output path.
     */
    public static String ensureResourceJar(Path projectDir,
                                           String resourceName,
                                           @Nullable Path mavenSettings,
                                           String... expectedResources) {
        Path tempJar = resolveArtifactPath(projectDir,
                resourceName,
                resourceName + "-" + Versions.getCliVersion() + ".jar",
                mavenSettings);
        boolean snapshot = Versions.getCliVersion().contains("SNAPSHOT");
        // add runs first, so the path is recorded even when no build happens; a release artifact
        // already on disk is reused as is, while a SNAPSHOT is rebuilt once per process.
        if (generatedPaths.add(tempJar) && (!Files.exists(tempJar) || snapshot)) {
            ClassLoader classLoader = ConfigurationDirectory.class.getClassLoader();
            // Either stream may be null when the resource is not bundled; try-with-resources skips
            // closing null resources.
            try (InputStream manifestTxt = classLoader.getResourceAsStream(String.format("META-INF/%s/manifest.txt", resourceName));
                 InputStream pomTemplate = classLoader.getResourceAsStream(String.format("META-INF/%s/pom.xml", resourceName))) {
                // Both resources must be present for the bundled path; if only one is found, the
                // build-output path is taken instead.
                if (manifestTxt != null && pomTemplate != null) {
                    // Build the JAR from the bundled META-INF/<resource>/manifest.txt and ship its pom beside it
                    Path generatedJar = Files.createTempFile(resourceName, ".jar");
                    // buildManifestJar writes the JAR to the temp file and copies the bundled pom
                    // beside it under the same base name, which is the sibling moved two lines
                    // below.
                    buildManifestJar(resourceName, generatedJar, null);
                    // Building into a temp file and then moving means a failure during the build
                    // never replaces the artifact at tempJar.
                    Files.move(generatedJar, tempJar, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(toPomPath(generatedJar), toPomPath(tempJar), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    // No bundled manifest: assemble the JAR from the local build output directories
                    // (the resource's own module, core/core, core/parsing, core/metrics) and dependency jars
                    try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(resolveArtifactPath(projectDir,
                            resourceName,
                            resourceName + "-" + Versions.getCliVersion() + ".jar",
                            mavenSettings)))) {

                        // One set for every source below, so their call order sets precedence: the
                        // resource's own classes, then the three core modules, then its resources,
                        // then dependency jars.
                        HashSet<String> alreadyAdded = new HashSet<>();
                        HashSet<String> expectedResourcesSet = new HashSet<>(Arrays.asList(expectedResources));
                        addClassesDirectory(resourceName, jos, alreadyAdded);
                        addClassesDirectory("core/core", jos, alreadyAdded);
                        addClassesDirectory("core/parsing", jos, alreadyAdded);
                        addClassesDirectory("core/metrics", jos, alreadyAdded);
                        // These paths are relative to the working directory, and entry names are
                        // taken relative to the resources directory, e.g. resources/a/b.yml
                        // becomes a/b.yml.
                        try (Stream<Path> classpathResources = Files.walk(Paths.get(resourceName, "src", "main", "resources"))) {
                            // addFilesToJar returns only names it wrote itself; for expected
                            // {"x.yml"} and added {"x.yml"} the set becomes empty, but a name
                            // already contributed by a classes directory stays expected and
                            // triggers the error below.
                            expectedResourcesSet.removeAll(addFilesToJar(jos, Paths.get(resourceName, "src", "main", "resources"), classpathResources, alreadyAdded));
                        }
                        // Dependencies are matched by file-name prefix, so "xz" picks up every
                        // classpath jar whose name starts with xz.
                        addDependencyJars(jos, "moderne-ast-write", alreadyAdded);
                        addDependencyJars(jos, "lz4", alreadyAdded);
                        addDependencyJars(jos, "xz", alreadyAdded);
                        addDependencyJars(jos, "zstd", alreadyAdded);
                        addDependencyJars(jos, "h2-mvstore", alreadyAdded);

                        // Only these two resource names get an extra plugin dependency; any other
                        // name gets none.
                        if (resourceName.equals("modmaven")) {
                            addDependencyJars(jos, "rewrite-maven-plugin", alreadyAdded);
                        } else if (resourceName.equals("modgradle")) {
                            addDependencyJars(jos, "plugin", alreadyAdded);
                        }

                        // Checked only after every source has been added, since any of the
                        // resource walks could supply an expected name.
                        if (!expectedResourcesSet.isEmpty()) {
                            throw new CommandException("Expected resources not found: " + expectedResourcesSet,
                                    "If developing the CLI, run `./gradlew processResources`");
                        }

                        // The pom template is always read from the mod module's resources relative
                        // to the working directory, whatever module resourceName names.
                        Path srcPom = Paths.get("mod", "src", "main", "resources", "META-INF", resourceName, "pom.xml");
                        if (!Files.exists(srcPom)) {
                            throw new CommandException("Expected to find a pom.xml file at " + srcPom,
                                    "If developing the CLI, run `./gradlew processResources`");
                        }

                        // Same repository directory and base name as the JAR, with a .pom
                        // extension.
                        Path tempPom = resolveArtifactPath(projectDir, resourceName, resourceName + "-" + Versions.getCliVersion() + ".pom", mavenSettings);
                        Files.copy(srcPom, tempPom, StandardCopyOption.REPLACE_EXISTING);
                        // Filtering works per line: only lines containing the exact text
                        // <scope>provided</scope> are removed, and the rest are joined with \n.
                        Files.write(tempPom, Files.readAllLines(tempPom).stream()
                                .filter(line -> !line.contains("<scope>provided</scope>"))
                                .collect(Collectors.joining("\n"))
                                .getBytes());
                    } catch (IOException e) {
                        // Wraps I/O failures while assembling from build output; failures creating
                        // or moving the temp files are wrapped by the outer catch.
                        throw new CommandException("Unable to assemble a JAR file for " + tempJar, e);
                    }
                }
            } catch (IOException e) {
                throw new CommandException("Unable to extract " + resourceName + " to Maven local.", e);
            }
        }
        return "io.moderne:" + resourceName + ":" + Versions.getCliVersion();
    }

    /**
     * Unlike ensureResourceJar, it writes into the dotModerne directory rather than the Maven
     * repository and returns the file path; a missing bundled manifest.txt is an
     * IllegalStateException, which the IOException catch does not wrap.
     */
    public static Path ensureModJavaJar() {
        String resourceName = "modjava";
        Path tempJar = ConfigurationDirectory.dotModerne().resolve(resourceName + "-" + Versions.getCliVersion() + ".jar");
        boolean snapshot = Versions.getCliVersion().contains("SNAPSHOT");
        if (generatedPaths.add(tempJar) && (!Files.exists(tempJar) || snapshot)) {
            ClassLoader classLoader = ConfigurationDirectory.class.getClassLoader();
            String resourcePath = String.format("META-INF/%s/manifest.txt", resourceName);
            try (InputStream manifestTxt = classLoader.getResourceAsStream(resourcePath)) {
                if (manifestTxt == null) {
                    throw new IllegalStateException(resourcePath + " does not exist.");
                }
                Manifest manifest = new Manifest();
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "Moderne CLI (Java)");
                manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, Versions.getCliVersion());
                // Main-Class makes the resulting JAR launchable with java -jar.
                manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "io.moderne.cli.modjava.commands.ModJava");

                Path generatedJar = Files.createTempFile(resourceName, ".jar");
                buildManifestJar(resourceName, generatedJar, manifest);
                Files.move(generatedJar, tempJar, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CommandException("Unable to extract " + resourceName + " to " + tempJar, e);
            }
        }
        return tempJar;
    }

    /**
     * The bundled manifest sits at META-INF/<name>/manifest.txt, so two getParent calls yield the
     * META-INF root holding lib and the pom. A missing manifest fails in requireNonNull with a
     * NullPointerException.
     */
    private static void buildManifestJar(String resourceName, Path targetFile, @Nullable Manifest manifest) {
        try {
            String manifestPath = String.format("META-INF/%s/manifest.txt", resourceName);
            URI uri = Objects.requireNonNull(ConfigurationDirectory.class.getClassLoader().getResource(manifestPath)).toURI();
            // A file URI means the resources are an exploded directory and can be read through the
            // default file system.
            if ("file".equals(uri.getScheme())) {
                // Resources live directly on the file system
                writeManifestJar(resourceName, Paths.get(uri).getParent().getParent(), targetFile, manifest);
            } else {
                // Resources live inside a JAR; open (or reuse) its file system
                FileSystem fileSystem;
                try {
                    // Reuses a zip file system already open for this jar URI and creates one only
                    // when none exists.
                    fileSystem = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap(), null);
                }
                try (FileSystem fs = fileSystem) {
                    writeManifestJar(resourceName, fileSystem.getPath("/" + manifestPath).getParent().getParent(), targetFile, manifest);
                }
            }
        } catch (URISyntaxException | IOException e) {
            // Checked URI and I/O exceptions are wrapped unchecked; a CommandException from
            // writeManifestJar is not caught here and passes through unchanged.
            throw new RuntimeException(e);
        }
    }

    /**
     * manifest.txt lists one jar file name per line, resolved under META-INF/lib; lines are
     * processed in order, so an earlier jar wins any entry-name clash. A null manifest writes the
     * JAR without a MANIFEST.MF of its own.
     */
    private static void writeManifestJar(String resourceName, Path metaInfRoot, Path targetFile, @Nullable Manifest manifest) {
        try {
            HashSet<String> alreadyAdded = new HashSet<>();
            try (OutputStream out = Files.newOutputStream(targetFile);
                 JarOutputStream jos = (manifest == null) ? new JarOutputStream(out) : new JarOutputStream(out, manifest)) {
                Path manifestTxtPath = metaInfRoot.resolve(resourceName + "/manifest.txt");
                Path installedLibDir = metaInfRoot.resolve("lib");
                for (String jarName : Files.readAllLines(manifestTxtPath)) {
                    copyJarEntries(installedLibDir.resolve(jarName), jos, alreadyAdded);
                }

                // Ship the resource's pom beside the JAR when one is present
                Path pomPath = metaInfRoot.resolve(resourceName + "/pom.xml");
                if (Files.exists(pomPath)) {
                    Files.copy(pomPath, toPomPath(targetFile), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new CommandException("Unable to assemble a JAR file for " + targetFile, e);
        }
    }

    /**
     * Replaces only the last extension: x.jar becomes x.pom, and a.b.jar becomes a.b.pom, in the
     * same directory.
     */
    private static Path toPomPath(Path targetFile) {
        String fileName = targetFile.getFileName().toString();
        int lastDot = fileName.lastIndexOf('.');
        return targetFile.resolveSibling(fileName.substring(0, lastDot) + ".pom");
    }

    /**
     * Reads compiled classes from <project>/out/production/classes relative to the working
     * directory and aborts with a CommandException if that directory is missing.
     */
    private static void addClassesDirectory(String project, JarOutputStream jos, HashSet<String> alreadyAdded) throws IOException {
        Path classesDir = Paths.get(project, "out", "production", "classes");
        if(!Files.exists(classesDir)) {
            throw new CommandException("Classes directory \"" + classesDir + "\" does not exist. Run an IntelliJ build and ensure that the working directory is set to the moderne-cli repository.");
        }

        try (Stream<Path> result = Files.walk(classesDir)) {
            addFilesToJar(jos, classesDir, result, alreadyAdded);
        }

        // modgradle also needs its processed resources, taken from build/resources/main.
        if (project.equals("modgradle")) {
            Path resourcesDir = Paths.get(project, "build", "resources", "main");
            if (!Files.exists(resourcesDir)) {
                throw new CommandException("Run a Gradle build of " + project);
            }

            try (Stream<Path> result = Files.walk(resourcesDir)) {
                addFilesToJar(jos, resourcesDir, result, alreadyAdded);
            }
        }
    }

    /**
     * Copies every matching jar, not just the first, so a prefix such as "plugin" can pull in
     * several jars; entries already present are skipped.
     */
    private static void addDependencyJars(JarOutputStream jos, String artifactId, HashSet<String> alreadyAdded) throws IOException {
        ClassLoader classLoader = CliJarBuilder.class.getClassLoader();
        if (classLoader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                try {
                    Path path = Paths.get(url.toURI());
                    if (path.toFile().getName().startsWith(artifactId) &&
                            // Obfuscated variants of a jar are skipped
                            !path.toFile().getName().endsWith("-obfuscated.jar")) {
                        copyJarEntries(path, jos, alreadyAdded);
                    }
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // Not a URLClassLoader, so fall back to the entries of the java.class.path system property
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path p = Paths.get(path);
                if (p.toFile().getName().startsWith(artifactId) && !p.toFile().getName().endsWith("-obfuscated.jar")) {
                    copyJarEntries(p, jos, alreadyAdded);
                }
            }
        }
    }

    /**
     * A name is recorded in alreadyAdded before the skip checks, so a skipped entry also blocks
     * that name in later jars.
     */
    private static void copyJarEntries(Path path, JarOutputStream jos, Set<String> alreadyAdded) throws IOException {
        try (JarInputStream jis = new JarInputStream(Files.newInputStream(path))) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                // IOUtils.copy reads from the JarInputStream only up to the end of the current
                // entry, so each entry's bytes stay separate.
                if (alreadyAdded.add(entry.getName())) {
                    if (entry.isDirectory()) {
                        jos.putNextEntry(entry);
                        jos.closeEntry();
                        continue;
                    }
                    // Drops module descriptors and multi-release variants, leaving a flat JAR with
                    // one version of each class.
                    if (entry.getName().endsWith("module-info.class") || entry.getName().startsWith("META-INF/versions/")) {
                        continue;
                    }
                    jos.putNextEntry(entry);
                    IOUtils.copy(jis, jos);
                    jos.closeEntry();
                }
            }
        }
    }

    /**
     * Only regular files become entries, so directories produce none; names use forward slashes.
     * Returns the names this call added, not those skipped as duplicates.
     */
    private static Set<String> addFilesToJar(JarOutputStream jos, Path relativeToDir, Stream<Path> childPaths, Set<String> alreadyAdded) {
        HashSet<String> added = new HashSet<>();
        childPaths.forEach(path -> {
             if (!path.toFile().isFile()) {
                 return;
             }

            try {
                String entryName = PathUtils.separatorsToUnix(relativeToDir.relativize(path).toString());
                if (alreadyAdded.add(entryName)) {
                    added.add(entryName);
                    jos.putNextEntry(new JarEntry(entryName));
                    Files.copy(path, jos);
                    jos.closeEntry();
                }
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions, so I/O errors surface as
                // UncheckedIOException, which is not an IOException.
                throw new UncheckedIOException(e);
            }
        });
        return added;
    }

    /**
     * Creates the directory io/moderne/<resourceName>/<cli version> under the local repository on
     * every call, even when nothing is built afterwards.
     */
    private static Path resolveArtifactPath(Path projectDir, String resourceName, String artifactName, @Nullable Path mavenSettings) {
        Path localRepository = resolveLocalRepository(projectDir, mavenSettings);
        Path artifactDir = localRepository.resolve("io").resolve("moderne")
                .resolve(resourceName).resolve(Versions.getCliVersion());
        FileUtils.createDirectoriesIfNotExists(artifactDir);
        return artifactDir.resolve(artifactName);
    }

    /**
     * Uses the given settings file if provided, otherwise the default settings on disk.
     */
    public static Path resolveLocalRepository(Path projectDir, @Nullable Path mavenSettings) {
        MavenSettings settings = mavenSettings != null ? MavenSettings.parse(mavenSettings, new InMemoryExecutionContext()) :
                MavenSettings.readMavenSettingsFromDisk(new InMemoryExecutionContext());

        // A null settings object or a null localRepository both fall back to ~/.m2/repository.
        Path localRepository = Optional.ofNullable(settings)
                .map(MavenSettings::getLocalRepository)
                .map(Paths::get)
                .orElse(Paths.get(System.getProperty("user.home"), ".m2", "repository"));
        // A relative setting is resolved against projectDir: "repo" with projectDir /work gives
        // /work/repo.
        if (!localRepository.isAbsolute()) {
            localRepository = projectDir.resolve(localRepository);
        }
        return localRepository;
    }
}
