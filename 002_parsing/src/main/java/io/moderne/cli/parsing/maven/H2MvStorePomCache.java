package io.moderne.cli.parsing.maven;

import java.nio.file.Path;

import org.openrewrite.maven.cache.InMemoryMavenPomCache;

public class H2MvStorePomCache extends InMemoryMavenPomCache implements AutoCloseable {
    public H2MvStorePomCache(Path file) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
