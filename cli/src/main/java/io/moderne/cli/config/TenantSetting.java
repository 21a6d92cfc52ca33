/*
 * Maps a Tenant to and from separate tenant.* settings in one config file: write splits it into
 * host, API host, skip-SSL flag and authorization, and read rebuilds it, with the host deciding
 * whether a tenant exists at all.
 */
package io.moderne.cli.config;

import java.net.URL;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Stores a tenant as four flat tenant.* properties.
 */
final class TenantSetting extends ConfigLookup<Tenant> {
    private final GlobalConfig config;
    private final UrlSetting host = new UrlSetting("tenant.host");
    private final UrlSetting apiHost = new UrlSetting("tenant.apiHost");
    private final StringSetting authorization = new StringSetting("tenant.authorization");

    private final BooleanSetting skipSsl = new BooleanSetting("tenant.skipSsl");

    TenantSetting(GlobalConfig config) {
        super();
        this.config = config;
    }

    /**
     * A null tenant clears all four properties.
     */
    @Override
    protected void write(@Nullable Tenant value, Path configFile) {
        // Each part goes through its own setting, so a tenant with a null API host passes null for
        // that property alone.
        this.host.write(value == null ? null : value.getHost(), configFile);
        this.apiHost.write(value == null ? null : value.getApiHost(), configFile);
        this.skipSsl.write(value == null ? null : value.isSkipSsl(), configFile);
        this.authorization.write(value == null ? null : value.getAuthorization(), configFile);
    }

    /**
     * No host means no tenant, whatever else is stored. A missing skipSsl counts as false.
     */
    @Override
    protected @Nullable Tenant read(Path configFile) {
        URL host = this.host.read(configFile);
        if (host == null) {
            return null;
        }
        // Only the host is checked, so the API host and authorization are passed on as read,
        // without a null check.
        return new Tenant(
                host,
                this.apiHost.read(configFile),
                this.authorization.read(configFile),
                Boolean.TRUE.equals(this.skipSsl.read(configFile))
        );
    }
}
