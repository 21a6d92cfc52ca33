package io.moderne.cli.config;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;

/**
 * Stores each SCM configuration as a small object: url, service and alternateUrls.
 */
public class ScmConfigSetting extends ConfigLookup<List<ScmConfiguration>> {
    public ScmConfigSetting(String property) {
        super(property);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected @Nullable List<ScmConfiguration> read(Path configFile) {
        Object value = readRaw(configFile);
        if (value == null) {
            return null;
        }
        return ((List<Map<String, Object>>) value).stream()
                .map(m -> new ScmConfiguration(
                        URI.create((String) m.get("url")),
                        GitRemote.Service.valueOf((String) m.get("service")),
                        ((List<String>) m.get("alternateUrls")).stream().map(URI::create).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    @Override
    protected void write(@Nullable List<ScmConfiguration> value, Path configFile) {
        writeRaw(value == null ? null : value.stream().map(c -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("url", c.url().toString());
            m.put("service", c.service().name());
            m.put("alternateUrls", c.alternateUrls().stream().map(URI::toString).collect(Collectors.toList()));
            return m;
        }).collect(Collectors.toList()), configFile);
    }
}
