package io.moderne.cli.config;

import io.moderne.cli.build.BuildPartition;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Stores each partition as a small object: its name and the names of its build steps. Raw, so that
 * subclasses may widen what they resolve to.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class BuildPartitionSetting extends ConfigLookup {
    BuildPartitionSetting(String property) {
        super(property);
    }

    @Override
    protected @Nullable Object read(Path configFile) {
        Object value = readRaw(configFile);
        if (value == null) {
            return null;
        }
        return ((List<Map<String, Object>>) value).stream()
                .map(m -> new BuildPartition((String) m.get("name"), BuildStepSetting.toSteps((List<String>) m.get("steps"))))
                .collect(Collectors.toList());
    }

    @Override
    protected void write(@Nullable Object value, Path configFile) {
        writeRaw(value == null ? null : ((List<BuildPartition>) value).stream().map(p -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", p.getName());
            m.put("steps", BuildStepSetting.toNames(p.getBuildSteps()));
            return m;
        }).collect(Collectors.toList()), configFile);
    }
}
