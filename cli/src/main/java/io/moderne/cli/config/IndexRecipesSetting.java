/*
 * Feature flag for recipe indexing whose default is false rather than null.
 */
package io.moderne.cli.config;

final class IndexRecipesSetting extends BooleanSetting {
    private final GlobalConfig config;

    IndexRecipesSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    @Override
    public Boolean getDefault() {
        return false;
    }
}
