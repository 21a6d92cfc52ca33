/*
 * Offers SSH first, then HTTPS, as the default clone protocol order. GlobalConfig's converters
 * turn stored names into these enum constants.
 */
package io.moderne.cli.config;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

final class CloneProtocolsSetting extends ConvertedSetting {
    private final GlobalConfig config;

    CloneProtocolsSetting(GlobalConfig config, String property, Function read, Function write) {
        super(property, read, write);
        this.config = config;
    }

    @Override
    public List<CloneProtocol> getDefault() {
        return Arrays.asList(CloneProtocol.SSH, CloneProtocol.HTTPS);
    }
}
