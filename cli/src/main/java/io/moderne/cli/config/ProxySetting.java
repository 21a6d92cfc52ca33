/*
 * Stores a proxy as two separate properties, a host string and an integer port, and reassembles
 * them into one ProxyConfig on read.
 */
package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

final class ProxySetting extends ConfigLookup<ProxyConfig> {
    private final GlobalConfig config;
    private final StringSetting proxyHost = new StringSetting("http.proxyHost");
    /**
     * The port is kept as text; a non-numeric stored value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private final ConvertedSetting<Integer> proxyPort = new ConvertedSetting<>("http.proxyPort", Integer::parseInt,
            Object::toString);

    ProxySetting(GlobalConfig config) {
        super();
        this.config = config;
    }

    @Override
    protected void write(@Nullable ProxyConfig value, Path configFile) {
        // A null value passes null to both properties, so host and port are always written
        // together.
        this.proxyHost.write(value == null ? null : value.getHost(), configFile);
        this.proxyPort.write(value == null ? null : value.getPort(), configFile);
    }

    @Override
    protected @Nullable ProxyConfig read(Path configFile) {
        String host = this.proxyHost.read(configFile);
        // The host decides presence. Without a host, any stored port is ignored and the proxy
        // reads as null; a host alone still yields a ProxyConfig.
        if (host == null) {
            return null;
        }
        return new ProxyConfig(host, this.proxyPort.read(configFile));
    }
}
