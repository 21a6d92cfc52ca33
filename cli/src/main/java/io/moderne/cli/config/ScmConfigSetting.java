package io.moderne.cli.config;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;

/**
 * Stores each SCM configuration as a small object: url, service and alternateUrls. The deprecated
 * GitLab and Bitbucket base URLs are migrated into it.
 */
public class ScmConfigSetting extends ConfigLookup<List<ScmConfiguration>> {
    public ScmConfigSetting(String property) {
        super(property);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected @Nullable List<ScmConfiguration> read(Path configFile) {
        Object value = readRaw(configFile);
        List<ScmConfiguration> configurations = value == null ? new ArrayList<>() : ((List<Map<String, Object>>) value).stream()
                .map(m -> new ScmConfiguration(
                        URI.create((String) m.get("url")),
                        GitRemote.Service.valueOf((String) m.get("service")),
                        ((List<String>) m.get("alternateUrls")).stream().map(URI::create).collect(Collectors.toList())))
                .collect(Collectors.toCollection(ArrayList::new));
        GlobalConfig config = GlobalConfig.getInstance();
        migrate(configurations, config.getGitlabBaseUrls().read(configFile), GitRemote.Service.GitLab);
        migrate(configurations, config.getBitbucketBaseUrls().read(configFile), GitRemote.Service.Bitbucket);
        return value == null && configurations.isEmpty() ? null : configurations;
    }

    /**
     * Each deprecated base URL of the same file that no stored configuration matches is read as a
     * configuration of its service.
     */
    private static void migrate(List<ScmConfiguration> configurations, @Nullable List<String> baseUrls, GitRemote.Service service) {
        for (String baseUrl : baseUrls == null ? Collections.<String>emptyList() : baseUrls) {
            ScmConfiguration migrated = new ScmConfiguration(URI.create(baseUrl), service, Collections.emptyList());
            if (configurations.stream().noneMatch(migrated::matches)) {
                configurations.add(migrated);
            }
        }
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
        // the deprecated base URLs were read into this value, so they are migrated now
        GlobalConfig.getInstance().getGitlabBaseUrls().write(null, configFile);
        GlobalConfig.getInstance().getBitbucketBaseUrls().write(null, configFile);
    }
}
