/*
 * Flag the NuGet recipe store checks before offering the public NuGet feed. It defaults to false,
 * and get defers to BooleanSetting.
 */
package io.moderne.cli.config;

final class NoNugetOrgSetting extends BooleanSetting {
    private final GlobalConfig config;

    NoNugetOrgSetting(GlobalConfig config, String property) {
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
