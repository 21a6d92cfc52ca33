package io.moderne.cli.parsing.maven;

import java.io.PrintStream;

import org.openrewrite.maven.cache.InMemoryMavenPomCache;
import org.openrewrite.maven.cache.MavenPomCache;

public class MavenPomCacheUsageStatistics extends InMemoryMavenPomCache {
    public MavenPomCacheUsageStatistics(MavenPomCache delegate) {
        throw new UnsupportedOperationException();
    }

    public void printStats(PrintStream out) {
        throw new UnsupportedOperationException();
    }
}
