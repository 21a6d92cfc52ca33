package io.moderne.cli.config;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A repository that recipe artifacts resolve from, with the header that authorizes a request to it.
 */
@Value
public class ArtifactRepository {
    String url;

    @Nullable
    String headerName;

    @Nullable
    String headerValue;

    boolean skipSsl;
}
