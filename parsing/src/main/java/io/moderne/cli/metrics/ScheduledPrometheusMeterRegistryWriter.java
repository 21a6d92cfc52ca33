package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

/**
 * Writes the Prometheus text scrape of the registry, which must be a {@link PrometheusMeterRegistry},
 * to the file.
 */
@RequiredArgsConstructor
public class ScheduledPrometheusMeterRegistryWriter extends ScheduledMetricsWriter {
    private final Path file;
    private final MeterRegistry registry;

    @Override
    protected void write() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, ((PrometheusMeterRegistry) registry).scrape());
    }
}
