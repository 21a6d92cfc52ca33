package io.moderne.cli.commands.config;

import io.moderne.cli.config.RepositoryConfigs;

import java.util.function.Function;

/**
 * A command on a setting that the CLI needs: showing it when it is not configured fails with that
 * setting's own message.
 */
public class GlobalConfigCommand extends ConfigCommand {

    protected <T> void save(RepositoryConfigs<T> configs, T value) {
        editValue(configs, value);
    }

    /**
     * Changes what is written in the settings file; nothing written means nothing to change.
     */
    protected <T> void update(RepositoryConfigs<T> configs, Function<T, T> change) {
        T value = configs.resolveOverride(null);
        if (value == null) {
            spec.commandLine().getOut().println("Nothing is configured.");
            return;
        }
        editValue(configs, change.apply(value));
    }

    protected <T> void show(RepositoryConfigs<T> configs, String name, Function<T, String> format) {
        spec.commandLine().getOut().println((name.isEmpty() ? "" : name + ": ") + format.apply(configs.get()));
    }
}
