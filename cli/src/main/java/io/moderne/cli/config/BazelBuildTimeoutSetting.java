/*
 * Supplies twelve hours as the default Bazel build timeout; GlobalConfig passes Duration.parse and
 * toString as this setting's converters.
 */
package io.moderne.cli.config;

import java.time.Duration;
import java.util.function.Function;

final class BazelBuildTimeoutSetting extends ConvertedSetting {
  private final GlobalConfig config;

  BazelBuildTimeoutSetting(GlobalConfig config, String property, Function read, Function write) {
    super(property, read, write);
    this.config = config;
  }

  @Override
  public Duration getDefault() {
    return Duration.ofHours(12);
  }
}
