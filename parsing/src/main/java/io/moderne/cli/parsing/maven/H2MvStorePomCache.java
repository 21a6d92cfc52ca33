/*
 * Implements OpenRewrite's MavenPomCache over two MVStores. A file store keeps downloaded POMs
 * across runs, and an in-memory store holds resolved POMs, POM absences, metadata and normalized
 * repositories. Every lookup and store goes through get and put, which tell three states apart: no
 * entry gives null, a zero-length value gives an empty Optional, and anything else is decoded from
 * Smile into the requested type. Because absences are never written to the file, a POM that was
 * missing in one run is looked up again in the next. close closes both stores.
 */
package io.moderne.cli.parsing.maven;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.cache.MavenPomCache;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenMetadata;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;

/**
 * A POM cache kept in an H2 MVStore file. Values are Smile-encoded with the mapper settings of
 * OpenRewrite's RocksdbMavenPomCache, with JavaTimeModule for the metadata's
 * timestamps instead of Jdk8Module; an empty value records a known absence.
 */
public class H2MvStorePomCache implements MavenPomCache, AutoCloseable {
    /**
     * get treats any zero-length stored value as a cached absence.
     */
    private static final byte[] ABSENT = new byte[0];

    /**
     * Unknown properties are ignored and nulls are left out, so values carrying fields the reading
     * type lacks still decode.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder(new SmileFactory())
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .build()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    static {
        // Fields are read and written directly at any visibility, getters and setters are ignored,
        // and only public creators are used for construction.
        MAPPER.setVisibility(MAPPER.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY));
    }

    private final MVStore store;
    /**
     * Only downloaded POMs are kept in the file; what is resolved from them, and what was not found,
     * lives in memory for one run.
     */
    private final MVStore run = MVStore.open(null);
    private final MVMap<String, byte[]> resolvedPoms;
    private final MVMap<String, byte[]> poms;
    private final MVMap<String, byte[]> absentPoms;
    private final MVMap<String, byte[]> metadata;
    private final MVMap<String, byte[]> repositories;

    public H2MvStorePomCache(Path file) {
        store = MVStore.open(file.toString());
        // poms is the only map opened on the file store; the other four belong to the in-memory
        // store.
        resolvedPoms = run.openMap("resolvedPoms");
        poms = store.openMap("poms");
        absentPoms = run.openMap("absentPoms");
        metadata = run.openMap("metadata");
        repositories = run.openMap("repositories");
    }

    @Override
    public @Nullable ResolvedPom getResolvedDependencyPom(ResolvedGroupArtifactVersion dependency) {
        Optional<ResolvedPom> pom = get(resolvedPoms, dependency.toString(), ResolvedPom.class);
        // No entry and a cached absence both come back as null here.
        return pom == null ? null : pom.orElse(null);
    }

    @Override
    public void putResolvedDependencyPom(ResolvedGroupArtifactVersion dependency, ResolvedPom resolved) {
        put(resolvedPoms, dependency.toString(), resolved);
    }

    @Override
    public @Nullable Optional<MavenMetadata> getMavenMetadata(URI repo, GroupArtifactVersion gav) {
        // The key is the repository URI, a space, then the GAV's toString.
        return get(metadata, repo + " " + gav, MavenMetadata.class);
    }

    @Override
    public void putMavenMetadata(URI repo, GroupArtifactVersion gav, @Nullable MavenMetadata metadata) {
        put(this.metadata, repo + " " + gav, metadata);
    }

    @Override
    public @Nullable Optional<Pom> getPom(ResolvedGroupArtifactVersion gav) {
        Optional<Pom> pom = get(poms, gav.toString(), Pom.class);
        // A hit in the file map wins. Otherwise the in-memory absence map answers, and null comes
        // back when neither map has the key.
        return pom == null ? get(absentPoms, gav.toString(), Pom.class) : pom;
    }

    @Override
    public void putPom(ResolvedGroupArtifactVersion gav, @Nullable Pom pom) {
        // A null pom is stored as an absence in memory only, so the file holds real POMs alone.
        put(pom == null ? absentPoms : poms, gav.toString(), pom);
    }

    @Override
    public @Nullable Optional<MavenRepository> getNormalizedRepository(MavenRepository repository) {
        return get(repositories, repository.toString(), MavenRepository.class);
    }

    @Override
    public void putNormalizedRepository(MavenRepository repository, @Nullable MavenRepository normalized) {
        put(repositories, repository.toString(), normalized);
    }

    @Override
    public void close() {
        // Closing the in-memory store drops all per-run entries; closing the file store keeps the
        // downloaded POMs on disk.
        run.close();
        store.close();
    }

    /**
     * @return null when the key is not cached, empty when it is cached as absent.
     */
    private static <T> @Nullable Optional<T> get(MVMap<String, byte[]> map, String key, Class<T> type) {
        byte[] value = map.get(key);
        // A null value means the key was never put into this map.
        if (value == null) {
            return null;
        }
        if (value.length == 0) {
            return Optional.empty();
        }
        try {
            // A stored value that no longer decodes into the type surfaces as an
            // UncheckedIOException, not as a cache miss.
            return Optional.of(MAPPER.readValue(value, type));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void put(MVMap<String, byte[]> map, String key, @Nullable Object value) {
        try {
            // A null value is stored as the shared ABSENT array, so a later get returns an empty
            // Optional and not null.
            map.put(key, value == null ? ABSENT : MAPPER.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
