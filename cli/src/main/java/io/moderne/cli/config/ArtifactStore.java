/*
 * Holds up to two endpoints and picks the effective one, preferring the repository over the other.
 * Each endpoint turns its URL, optional authorization and SSL flag into Maven server settings and
 * into an ArtifactRepository. An Artifactory endpoint may send its API token header in place of an
 * authorization.
 */
package io.moderne.cli.config;

import java.net.URL;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.MavenSettings;

/**
 * Where artifacts resolve from: a repository (Artifactory or a package registry) and another
 * endpoint kept beside it (a Maven-formatted repository). The repository is used when both are set.
 */
@Value
public class ArtifactStore {
    @Nullable
    Endpoint repository;

    @Nullable
    Endpoint other;

    /**
     * Returns null only when both endpoints are null. With both set, it returns the repository.
     */
    public @Nullable Endpoint getEndpoint() {
        return repository != null ? repository : other;
    }

    @Getter
    public abstract static class Endpoint {
        private final URL url;
        private final @Nullable String authorization;
        private final boolean skipSsl;

        /**
         * Package-private, so only classes in this package can extend Endpoint.
         */
        Endpoint(URL url, @Nullable String authorization, boolean skipSsl) {
            this.url = url;
            this.authorization = authorization;
            this.skipSsl = skipSsl;
        }

        /**
         * The Authorization header carries the stored value unchanged, such as a "Basic ..."
         * string. With no authorization, the settings hold a null header.
         */
        public ServerSettings getMavenSettings() {
            return new ServerSettings(authorization == null ? null : new MavenSettings.HttpHeader("Authorization", authorization));
        }

        /**
         * Goes through getMavenSettings so subclass overrides apply. An Artifactory endpoint with
         * only a token therefore yields header name "X-JFrog-Art-Api" with the token as its value.
         */
        public ArtifactRepository toArtifactRepository() {
            MavenSettings.HttpHeader header = getMavenSettings().getAuthorization();
            return new ArtifactRepository(url.toString(), header == null ? null : header.getName(),
                    header == null ? null : header.getValue(), skipSsl);
        }
    }

    /**
     * The server settings a Maven request to an endpoint carries.
     */
    @Value
    public static class ServerSettings {
        MavenSettings.@Nullable HttpHeader authorization;
    }

    @Getter
    public static class Artifactory extends Endpoint {
        private final @Nullable String jfrogApiToken;

        public Artifactory(URL url, @Nullable String authorization, @Nullable String jfrogApiToken, boolean skipSsl) {
            super(url, authorization, skipSsl);
            this.jfrogApiToken = jfrogApiToken;
        }

        @Override
        public ServerSettings getMavenSettings() {
            // An explicit authorization wins over the token. The token header is used only when
            // the token is set and authorization is null.
            return jfrogApiToken != null && getAuthorization() == null ?
                    new ServerSettings(new MavenSettings.HttpHeader("X-JFrog-Art-Api", jfrogApiToken)) :
                    super.getMavenSettings();
        }
    }

    public static class MavenRepository extends Endpoint {
        public MavenRepository(URL url, @Nullable String authorization, boolean skipSsl) {
            super(url, authorization, skipSsl);
        }
    }

    /**
     * A NuGet or npm package registry.
     */
    public static class PackageRepository extends Endpoint {
        public PackageRepository(URL url, @Nullable String authorization, boolean skipSsl) {
            super(url, authorization, skipSsl);
        }
    }
}
