/*
 * Builds the JDK path list from the global value, placing any paths configured for a given
 * repository in front of it.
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

final class JdksSetting extends ConvertedSetting {
    private final GlobalConfig config;

    JdksSetting(GlobalConfig config, String property, Function read, Function write) {
        super(property, read, write);
        this.config = config;
    }

    @Override
    public Object get(@Nullable Repository repo) {
        // The global list is copied into a new ArrayList, with null read as empty, so the insert
        // at index 0 never touches the stored value.
        List<Object> jdks = new ArrayList<>(
                (Collection<Object>) Optional.ofNullable(get()).orElse(Collections.emptyList()));
        // For example, global [j17] plus repository [j8] yields [j8, j17]. Without a repository,
        // only the global paths come back.
        if (repo != null) {
            // repository-specific entries come first
            jdks.addAll(0, (Collection<Object>) Optional.ofNullable(getRepositoryValue(repo)).orElse(Collections.emptyList()));
        }
        return jdks;
    }
}
