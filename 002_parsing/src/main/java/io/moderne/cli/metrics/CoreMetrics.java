package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

public class CoreMetrics {
    public static MeterRegistry registry(Tags tags, boolean jvmMetrics) {
        throw new UnsupportedOperationException();
    }
}
