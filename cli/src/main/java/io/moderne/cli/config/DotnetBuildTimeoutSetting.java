package io.moderne.cli.config;

import java.time.Duration;
import java.util.function.Function;

/**
 * Supplies one hour as the default .NET build timeout, stored as ISO-8601 duration text such as
 * PT1H.
 */
final class DotnetBuildTimeoutSetting extends ConvertedSetting {
  private final GlobalConfig config;

  DotnetBuildTimeoutSetting(GlobalConfig config, String property, Function read, Function write) {
    super(property, read, write);
    this.config = config;
  }

  @Override
  public Duration getDefault() {
    return Duration.ofHours(1);
  }
}
