/*
 * Flag the npm recipe store checks before offering the public npm registry. It defaults to false,
 * and get defers to BooleanSetting.
 */
package io.moderne.cli.config;

final class NoNpmJsOrgSetting extends BooleanSetting {
    private final GlobalConfig config;

    NoNpmJsOrgSetting(GlobalConfig config, String property) {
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
