/*
 * Resolves the build partitions list. When no partitions are set, it falls back to the separately
 * configured build steps, wrapped in one partition whose first argument is null. The repository
 * lookup, the override lookup and the global lookup each apply the same fallback.
 */
package io.moderne.cli.config;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildPartition;

import java.util.Collections;
import java.util.List;

final class BuildPartitionsSetting extends BuildPartitionSetting {
    private final GlobalConfig config;

    BuildPartitionsSetting(GlobalConfig config, String property) {
        super(property);
        this.config = config;
    }

    @Override
    public Object resolve(Repository repository) {
        List<BuildPartition> partitions = (List<BuildPartition>) super.resolve(repository);
        if (partitions == null) {
            // Resolution yields null only when neither partitions nor build steps exist for the
            // repository.
            if (this.config.buildSteps.resolve(repository) == null) {
                return null;
            }
            return Collections.singletonList(
                    new BuildPartition(null, config.buildSteps.resolve(repository)));
        }
        return partitions;
    }

    @Override
    public Object resolveOverride(Repository repository) {
        List<BuildPartition> partitions = (List<BuildPartition>) super.resolveOverride(repository);
        if (partitions == null) {
            if (this.config.buildSteps.resolveOverride(repository) == null) {
                return null;
            }
            return Collections.singletonList(
                    new BuildPartition(null, config.buildSteps.resolveOverride(repository)));
        }
        return partitions;
    }

    @Override
    public Object get() {
        List<BuildPartition> partitions = (List<BuildPartition>) super.get();
        // Unlike the repository lookups, the global get never returns null. It wraps whatever
        // buildSteps.get returns, even a null value.
        if (partitions == null) {
            return Collections.singletonList(
                    new BuildPartition(null, this.config.buildSteps.get()));
        }
        return partitions;
    }
}
