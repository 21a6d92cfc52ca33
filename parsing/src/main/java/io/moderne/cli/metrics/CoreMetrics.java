/*
 * Builds a Prometheus registry and adds the given common tags to it. When jvmMetrics is set, it
 * also binds the JVM's memory, garbage-collection and thread metrics to the registry.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

public class CoreMetrics {

    public static MeterRegistry registry(Tags commonTags, boolean jvmMetrics) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        // Common tags are added to every meter in this registry, including the JVM meters bound
        // below.
        registry.config().commonTags(commonTags);
        if (jvmMetrics) {
            new JvmMemoryMetrics().bindTo(registry);
            new JvmGcMetrics().bindTo(registry);
            new JvmThreadMetrics().bindTo(registry);
        }
        return registry;
    }
}
