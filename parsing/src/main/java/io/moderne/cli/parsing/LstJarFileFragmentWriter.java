/*
 * write takes the styled sources from Autodetections before anything else, so their style names
 * are known by the time the properties entry is written after every source entry. read reverses
 * this: it returns every entry of a fragment, including the properties entry, keyed by name in the
 * order stored in the jar.
 */
package io.moderne.cli.parsing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;

import org.openrewrite.SourceFile;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.tree.ParseError;

/**
 * Writes the source files of one build step as one jar fragment: an entry per source file, named
 * by its source path and holding its printed text, and {@value #PROPERTIES} with the provenance,
 * the root, the counts and the detected style names.
 */
@RequiredArgsConstructor
public class LstJarFileFragmentWriter {
    private static final String PROPERTIES = "META-INF/lst.properties";

    private final String cliVersion;
    private final String astWriteVersion;
    private final LstProvenance.Type type;

    public void write(Autodetections sources, Path root, Path outputDir) throws IOException {
        // This must come before styleNames() is read, because the names are collected while the
        // style markers are added.
        List<SourceFile> sourceFiles = sources.sourceFiles();
        Files.createDirectories(outputDir);
        // A random UUID name lets many fragments go into the same outputDir without overwriting
        // one another.
        Path fragment = outputDir.resolve("lst-" + UUID.randomUUID() + ".jar");
        int parseErrors = 0;
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(fragment))) {
            for (SourceFile sourceFile : sourceFiles) {
                // Parse errors are still written out like any other source; they are only counted.
                if (sourceFile instanceof ParseError) {
                    parseErrors++;
                }
                // Backslashes become slashes, so src\Main.java is stored as src/Main.java. Two
                // sources with the same path make putNextEntry throw a ZipException.
                jar.putNextEntry(new ZipEntry(sourceFile.getSourcePath().toString().replace('\\', '/')));
                jar.write(sourceFile.printAll().getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }

            Properties props = new Properties();
            props.setProperty("type", type.name());
            props.setProperty("cliVersion", cliVersion);
            props.setProperty("astWriteVersion", astWriteVersion);
            props.setProperty("timestamp", Instant.now().toString());
            props.setProperty("root", root.toString());
            props.setProperty("sourceFiles", Integer.toString(sourceFiles.size()));
            props.setProperty("parseErrors", Integer.toString(parseErrors));
            // The names come out sorted, because they are kept in a TreeSet, and comma-joined; the
            // value is empty when no style was detected.
            props.setProperty("styles", String.join(",", sources.styleNames()));
            jar.putNextEntry(new ZipEntry(PROPERTIES));
            // With a null comment, store writes only its date line before the properties.
            props.store(jar, null);
            jar.closeEntry();
        }
    }

    /**
     * @return entry name to text, for every entry of a fragment written by this class.
     */
    public static Map<String, String> read(Path fragment) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream jar = new ZipInputStream(Files.newInputStream(fragment))) {
            for (ZipEntry entry = jar.getNextEntry(); entry != null; entry = jar.getNextEntry()) {
                // On a ZipInputStream, readAllBytes reads only the current entry, up to its end.
                entries.put(entry.getName(), new String(jar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
