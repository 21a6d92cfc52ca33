/*
 * NuGet recipe store setting whose default is a store for the public NuGet v3 feed, or null when
 * the no-NuGet flag is true.
 */
package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class RecipesNugetArtifactsSetting extends ConfigArtifactsSetting {
    private final GlobalConfig config;

    RecipesNugetArtifactsSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    private @Nullable ArtifactStore createDefaultStore() {
        try {
            // requireNonNull makes a null flag fail with NullPointerException rather than counting
            // as false.
            if (Objects.requireNonNull(config.getNoNugetOrgFeature().get())) {
                return null;
            }
            return new ArtifactStore(
                    new ArtifactStore.PackageRepository(
                            URI.create("https://api.nuget.org/v3/index.json").toURL(),
                            null,
                            false
                    ),
                    null
            );
        } catch (MalformedURLException e) {
            // The checked MalformedURLException from toURL is wrapped as UncheckedIOException, so
            // getDefault needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public @Nullable ArtifactStore getDefault() {
        return createDefaultStore();
    }
}
