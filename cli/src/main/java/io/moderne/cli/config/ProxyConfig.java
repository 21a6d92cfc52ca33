/*
 * Immutable value: a proxy host and an optional port.
 */
package io.moderne.cli.config;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class ProxyConfig {
    String host;

    @Nullable
    Integer port;
}
