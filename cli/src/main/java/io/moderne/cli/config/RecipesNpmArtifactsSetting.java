/*
 * npm recipe store setting whose default is a store for the public npm registry, or null once the
 * no-npmjs flag is true.
 */
package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class RecipesNpmArtifactsSetting extends ConfigArtifactsSetting {
    private final GlobalConfig config;

    RecipesNpmArtifactsSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    private @Nullable ArtifactStore createDefaultStore() {
        try {
            // A null flag value makes requireNonNull throw instead of being read as false.
            if (Objects.requireNonNull(config.getNoNpmJsOrg().get())) {
                return null;
            }
            return new ArtifactStore(
                    new ArtifactStore.PackageRepository(
                            URI.create("https://registry.npmjs.org").toURL(),
                            null,
                            false
                    ),
                    null
            );
        } catch (MalformedURLException e) {
            // MalformedURLException is checked, so it is rethrown as UncheckedIOException to keep
            // getDefault free of checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public @Nullable ArtifactStore getDefault() {
        return createDefaultStore();
    }
}
