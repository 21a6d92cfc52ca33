package io.moderne.cli.metrics;

public abstract class ScheduledMetricsWriter implements AutoCloseable {
    public void start() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
