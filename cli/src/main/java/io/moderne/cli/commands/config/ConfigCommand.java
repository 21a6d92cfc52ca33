package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigLookup;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.function.Function;

/**
 * A command that edits, shows or deletes one setting in the global settings file.
 */
public class ConfigCommand extends StandardCommand {

    protected <T> void editValue(ConfigLookup<T> lookup, T value) {
        lookup.set(value);
        spec.commandLine().getOut().println("Saved.");
    }

    protected <T> void deleteValue(ConfigLookup<T> lookup) {
        lookup.set(null);
        spec.commandLine().getOut().println("Removed.");
    }

    /**
     * Shows what is written in the settings file, or the message when nothing (or an empty list) is.
     */
    protected <T> void showValue(ConfigLookup<T> lookup, String notSetMessage, Function<T, String> format) {
        PrintWriter out = spec.commandLine().getOut();
        T value = lookup.resolveOverride(null);
        boolean empty = value == null || value instanceof Collection && ((Collection<?>) value).isEmpty();
        out.println(empty ? notSetMessage : format.apply(value));
    }
}
