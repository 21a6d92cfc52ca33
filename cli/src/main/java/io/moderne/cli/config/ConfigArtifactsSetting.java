/*
 * Maps an ArtifactStore to a settings map with "repository" and "other" entries. Each endpoint
 * becomes a map of its type name, URL, authorization, skipSsl and, for Artifactory, its token.
 * Reading rebuilds the endpoints from those maps.
 */
package io.moderne.cli.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Stores an artifact store as its two endpoints, each a small object with its kind. A store with
 * neither endpoint is not stored at all.
 */
public class ConfigArtifactsSetting extends ConfigLookup<ArtifactStore> {
    public ConfigArtifactsSetting(String property) {
        super(property);
    }

    @Override
    protected @Nullable ArtifactStore read(Path configFile) {
        Object value = readRaw(configFile);
        // Anything that is not a map, including an absent value, reads as no store at all.
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> store = (Map<?, ?>) value;
        return new ArtifactStore(toEndpoint(store.get("repository")), toEndpoint(store.get("other")));
    }

    @Override
    protected void write(@Nullable ArtifactStore value, Path configFile) {
        // A store without either endpoint clears the setting instead of writing two null entries.
        if (value == null || value.getEndpoint() == null) {
            writeRaw(null, configFile);
            return;
        }
        Map<String, Object> store = new LinkedHashMap<>();
        // A missing endpoint is written as a null entry, which toEndpoint reads back as null.
        store.put("repository", toMap(value.getRepository()));
        store.put("other", toMap(value.getOther()));
        writeRaw(store, configFile);
    }

    private static @Nullable Map<String, Object> toMap(ArtifactStore.@Nullable Endpoint endpoint) {
        if (endpoint == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // The simple class name is the type tag that toEndpoint switches on, e.g. "Artifactory",
        // "MavenRepository" or "PackageRepository".
        map.put("type", endpoint.getClass().getSimpleName());
        map.put("url", endpoint.getUrl().toString());
        map.put("authorization", endpoint.getAuthorization());
        if (endpoint instanceof ArtifactStore.Artifactory) {
            map.put("jfrogApiToken", ((ArtifactStore.Artifactory) endpoint).getJfrogApiToken());
        }
        map.put("skipSsl", endpoint.isSkipSsl());
        return map;
    }

    private static ArtifactStore.@Nullable Endpoint toEndpoint(@Nullable Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        try {
            URL url = new URL((String) map.get("url"));
            String authorization = (String) map.get("authorization");
            // Only a stored boolean true enables skipSsl. A missing key or the string "true" gives
            // false.
            boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
            // String.valueOf turns a missing type into "null". That, like any unknown tag, falls
            // through to a MavenRepository.
            switch (String.valueOf(map.get("type"))) {
                case "Artifactory":
                    return new ArtifactStore.Artifactory(url, authorization, (String) map.get("jfrogApiToken"), skipSsl);
                case "PackageRepository":
                    return new ArtifactStore.PackageRepository(url, authorization, skipSsl);
                default:
                    return new ArtifactStore.MavenRepository(url, authorization, skipSsl);
            }
        } catch (MalformedURLException e) {
            // A URL that does not parse becomes an IllegalArgumentException whose message includes
            // the whole endpoint map.
            throw new IllegalArgumentException("Invalid URL in " + map, e);
        }
    }
}
