/*
 * Recipe artifact store setting whose default is a store wrapping a fixed Maven repository URL, or
 * null when the no-Maven-Central flag is true.
 */
package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class RecipesArtifactsSetting extends ConfigArtifactsSetting {
    private final GlobalConfig config;

    RecipesArtifactsSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    private @Nullable ArtifactStore createDefaultStore() {
        try {
            // requireNonNull throws if the flag lookup yields null, rather than treating null as
            // false.
            if (Objects.requireNonNull(config.getNoMavenCentralFeature().get())) {
                return null;
            }
            return new ArtifactStore(
                    new ArtifactStore.MavenRepository(
                            URI.create("https://oss.sonatype.org/content/repositories/snapshots/").toURL(),
                            null, false),
                    null
            );
        } catch (MalformedURLException e) {
            // toURL declares the checked MalformedURLException, so it is wrapped in an
            // UncheckedIOException and getDefault declares no exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public @Nullable ArtifactStore getDefault() {
        return createDefaultStore();
    }
}
