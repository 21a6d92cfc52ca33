package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Path;

public class ScheduledPrometheusMeterRegistryWriter extends ScheduledMetricsWriter {
    public ScheduledPrometheusMeterRegistryWriter(Path file, MeterRegistry registry) {
    }
}
