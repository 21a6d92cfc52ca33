/*
 * Wraps another MavenPomCache and passes every get and put straight through to it. Each of the
 * four getters also records whether the wrapped cache answered with null or with a value. The
 * tallies are kept in one map keyed by kind of value, and printStats writes them as a fixed-width
 * table. Counting and printing share the object's lock.
 */
package io.moderne.cli.parsing.maven;

import java.io.PrintStream;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.cache.MavenPomCache;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenMetadata;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;

/**
 * Counts the hits and misses of the wrapped cache per kind of value. A cached absence is a hit.
 */
public class MavenPomCacheUsageStatistics implements MavenPomCache {
    private final MavenPomCache delegate;
    /**
     * Two slots per kind: index 0 counts non-null answers and index 1 counts null answers. An
     * empty Optional is non-null, so it lands in slot 0. The TreeMap keeps kinds in alphabetical
     * order for printing.
     */
    private final Map<String, long[]> counts = new TreeMap<>();

    public MavenPomCacheUsageStatistics(MavenPomCache delegate) {
        this.delegate = delegate;
    }

    @Override
    public @Nullable ResolvedPom getResolvedDependencyPom(ResolvedGroupArtifactVersion dependency) {
        // Only getters feed count; each one tags the answer with a fixed kind name and returns the
        // delegate's answer unchanged.
        return count("resolved pom", delegate.getResolvedDependencyPom(dependency));
    }

    @Override
    public void putResolvedDependencyPom(ResolvedGroupArtifactVersion dependency, ResolvedPom resolved) {
        // Puts go straight through and change no tally.
        delegate.putResolvedDependencyPom(dependency, resolved);
    }

    @Override
    public @Nullable Optional<MavenMetadata> getMavenMetadata(URI repo, GroupArtifactVersion gav) {
        return count("maven metadata", delegate.getMavenMetadata(repo, gav));
    }

    @Override
    public void putMavenMetadata(URI repo, GroupArtifactVersion gav, @Nullable MavenMetadata metadata) {
        delegate.putMavenMetadata(repo, gav, metadata);
    }

    @Override
    public @Nullable Optional<Pom> getPom(ResolvedGroupArtifactVersion gav) throws MavenDownloadingException {
        return count("pom", delegate.getPom(gav));
    }

    @Override
    public void putPom(ResolvedGroupArtifactVersion gav, @Nullable Pom pom) {
        delegate.putPom(gav, pom);
    }

    @Override
    public @Nullable Optional<MavenRepository> getNormalizedRepository(MavenRepository repository) {
        return count("repository", delegate.getNormalizedRepository(repository));
    }

    @Override
    public void putNormalizedRepository(MavenRepository repository, @Nullable MavenRepository normalized) {
        delegate.putNormalizedRepository(repository, normalized);
    }

    public synchronized void printStats(PrintStream out) {
        out.println("POM cache statistics");
        out.printf("%-16s %10s %10s%n", "kind", "hits", "misses");
        // Rows come out in kind order, e.g. "maven metadata" before "pom". A kind that was never
        // looked up has no row rather than a row of zeros.
        counts.forEach((kind, c) -> out.printf("%-16s %10d %10d%n", kind, c[0], c[1]));
    }

    /**
     * Synchronized because the array increment is not atomic; printStats takes the same lock, so
     * it never reads a row halfway through an update.
     */
    private synchronized <T> @Nullable T count(String kind, @Nullable T value) {
        // Example: for "pom", a null answer followed by a non-null one first creates [0, 1] and
        // then makes it [1, 1].
        counts.computeIfAbsent(kind, k -> new long[2])[value == null ? 1 : 0]++;
        return value;
    }
}
