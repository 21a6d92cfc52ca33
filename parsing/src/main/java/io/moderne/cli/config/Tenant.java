package io.moderne.cli.config;

import java.net.URL;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A Moderne tenant: its web host, the API host that GraphQL requests go to, and how to reach it.
 */
@Value
public class Tenant {
    URL host;

    @Nullable
    URL apiHost;

    @Nullable
    String authorization;

    boolean skipSsl;
}
