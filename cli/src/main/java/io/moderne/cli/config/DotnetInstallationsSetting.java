/*
 * Merges the global list of .NET installation paths with any list configured for the given
 * repository.
 */
package io.moderne.cli.config;

import io.moderne.cli.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

final class DotnetInstallationsSetting extends ConvertedSetting {
    private final GlobalConfig config;

    DotnetInstallationsSetting(GlobalConfig config, String property, Function read, Function write) {
        super(property, read, write);
        this.config = config;
    }

    @Override
    public Object get(@Nullable Repository repo) {
        // The global value is copied into a new mutable list, with null treated as empty, so the
        // insert below works on the copy and not on the stored list.
        List<Object> dotnetInstallations = new ArrayList<>(
                (Collection<Object>) Optional.ofNullable(get()).orElse(Collections.emptyList()));
        // Example: global [a, b] with repository [c] gives [c, a, b]. A null repo yields only the
        // global entries.
        if (repo != null) {
            // repository-specific entries come first
            dotnetInstallations.addAll(0, (Collection<Object>) Optional.ofNullable(getRepositoryValue(repo)).orElse(Collections.emptyList()));
        }
        return dotnetInstallations;
    }
}
