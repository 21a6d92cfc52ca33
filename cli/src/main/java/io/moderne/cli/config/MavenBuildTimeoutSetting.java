/*
 * Supplies one hour as the default Maven build timeout; GlobalConfig stores it as ISO-8601
 * duration text via Duration.parse and toString.
 */
package io.moderne.cli.config;

import java.time.Duration;
import java.util.function.Function;

final class MavenBuildTimeoutSetting extends ConvertedSetting {
  private final GlobalConfig config;

  MavenBuildTimeoutSetting(GlobalConfig config, String property, Function read, Function write) {
    super(property, read, write);
    this.config = config;
  }

  @Override
  public Duration getDefault() {
    return Duration.ofHours(1);
  }
}
