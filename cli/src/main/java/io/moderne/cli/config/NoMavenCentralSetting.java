/*
 * Flag the recipe artifact store checks before offering its built-in Maven repository. Defaults to
 * false, and get simply defers to BooleanSetting.
 */
package io.moderne.cli.config;

final class NoMavenCentralSetting extends BooleanSetting {
    private final GlobalConfig config;

    NoMavenCentralSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    @Override
    public Boolean getDefault() {
        return false;
    }

    @Override
    public Boolean get() {
        return super.get();
    }
}
