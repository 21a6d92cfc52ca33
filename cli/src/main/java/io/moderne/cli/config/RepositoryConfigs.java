/*
 * Wraps another setting so that get and lookup throw a CommandException when no value is found,
 * instead of returning null. It takes the delegate's property name, and reading, writing and the
 * default all pass through to the delegate. Inherited methods such as resolve and get(repository)
 * still return null when nothing is set.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

/**
 * A setting that the CLI cannot work without: asking for it while it is not configured fails with
 * the message and suggestions given here.
 */
public class RepositoryConfigs<T> extends ConfigLookup<T> {
    /**
     * The setting that does the actual storage; this class only adds the failure on a missing
     * value.
     */
    private final ConfigLookup<T> delegate;
    private final String notConfiguredMessage;
    private final String[] suggestions;

    private RepositoryConfigs(ConfigLookup<T> delegate, String notConfiguredMessage, String... suggestions) {
        super(delegate.property);
        this.delegate = delegate;
        this.notConfiguredMessage = notConfiguredMessage;
        this.suggestions = suggestions;
    }

    public static <T> RepositoryConfigs<T> of(ConfigLookup<T> lookup, String notConfiguredMessage, String... suggestions) {
        return new RepositoryConfigs<>(lookup, notConfiguredMessage, suggestions);
    }

    public String getName() {
        return property == null ? "" : property;
    }

    /**
     * A default counts as configured, because resolve falls back to getDefault.
     */
    public boolean isConfigured(@Nullable Repository repository) {
        return delegate.resolve(repository) != null;
    }

    @Override
    protected @Nullable T read(Path configFile) {
        return delegate.read(configFile);
    }

    @Override
    protected void write(@Nullable T value, Path configFile) {
        delegate.write(value, configFile);
    }

    @Override
    public @Nullable T getDefault() {
        return delegate.getDefault();
    }

    /**
     * Reads only the global file and the default; a repository value is never seen here.
     */
    @Override
    public T get() {
        return orFail(delegate.get());
    }

    /**
     * Unlike the inherited get(repository), this fails instead of returning null.
     */
    @Override
    public T lookup(@Nullable Repository repository) {
        return orFail(delegate.resolve(repository));
    }

    private T orFail(@Nullable T value) {
        if (value == null) {
            // Each suggestion is rendered on its own, so the Jansi markup in it becomes ANSI codes
            // before it reaches the CommandException.
            String[] rendered = new String[suggestions.length];
            for (int i = 0; i < suggestions.length; i++) {
                rendered[i] = Ansi.ansi().render(suggestions[i]).toString();
            }
            throw new CommandException(Ansi.ansi().render(notConfiguredMessage).toString(), rendered);
        }
        return value;
    }
}
