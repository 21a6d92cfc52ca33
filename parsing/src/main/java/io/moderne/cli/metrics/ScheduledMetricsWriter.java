package io.moderne.cli.metrics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Writes metrics every {@link #PERIOD_SECONDS} seconds once started, and a last time on close.
 */
public abstract class ScheduledMetricsWriter implements AutoCloseable {
    private static final long PERIOD_SECONDS = 10;

    /**
     * The thread is a daemon, so a writer that was never closed does not keep the JVM running.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "metrics-writer");
        t.setDaemon(true);
        return t;
    });

    protected abstract void write() throws IOException;

    /**
     * The first write comes one period after start, not right away; calling start again schedules
     * a second task.
     */
    public void start() {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                write();
            } catch (IOException e) {
                // An exception thrown from a scheduleAtFixedRate task cancels all later runs, so
                // one failed write stops the periodic writes.
                throw new UncheckedIOException(e);
            }
        }, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // shutdownNow cancels later runs and interrupts a write that is in progress.
        scheduler.shutdownNow();
        try {
            // Waiting first lets a scheduled write finish before the final write runs on the
            // caller's thread.
            scheduler.awaitTermination(PERIOD_SECONDS, TimeUnit.SECONDS);
            write();
        } catch (InterruptedException e) {
            // If interrupted while waiting, the final write is skipped and the thread's interrupt
            // flag is set again for the caller.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
