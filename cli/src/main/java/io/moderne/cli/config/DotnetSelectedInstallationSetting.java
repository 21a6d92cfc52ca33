/*
 * Names which .NET installation to use; its default is the string "auto" rather than null.
 */
package io.moderne.cli.config;

final class DotnetSelectedInstallationSetting extends StringSetting {
    private final GlobalConfig config;

    DotnetSelectedInstallationSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    @Override
    public String getDefault() {
        return "auto";
    }
}
