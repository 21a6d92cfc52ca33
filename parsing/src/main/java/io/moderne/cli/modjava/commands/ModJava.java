/*
 * Entry point of the child JVM. It parses the JSON task from its single argument, opens a progress
 * sender to the CLI on the task's port, and, when metricsFile is present, starts a Prometheus
 * metrics writer tagged with the task name. It then dispatches on "task". A throwable from a task
 * is printed, sent to the CLI as a RemoteException and gives status 3. An exception from opening
 * or closing the sender or the writer gives status 1.
 */
package io.moderne.cli.modjava.commands;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.modjava.BuildTasks;
import io.moderne.cli.modjava.DataTableTasks;
import io.moderne.cli.modjava.RecipeTasks;

import java.nio.file.Paths;

import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarSender;

/**
 * The child program that the CLI starts for work that runs in its own JVM. Its one argument is the
 * task, a JSON object; progress and a failure go back to the CLI's progress receiver.
 */
public class ModJava {
    /**
     * The status the CLI expects after a failure has been reported to its receiver.
     */
    static final int REPORTED_FAILURE = 3;

    public static void main(String[] args) {
        // Parsing happens outside the try, so a missing or malformed argument escapes main without
        // being reported to the CLI.
        JsonObject task = JsonParser.parseString(args[0]).getAsJsonObject();
        int status = 0;
        // try-with-resources closes the metrics writer first and the progress sender last; when
        // metrics is null it is simply not closed.
        try (RemoteProgressBarSender progress = new RemoteProgressBarSender(task.get("port").getAsInt());
             ScheduledMetricsWriter metrics = task.has("metricsFile") ?
                     new ScheduledPrometheusMeterRegistryWriter(Paths.get(task.get("metricsFile").getAsString()),
                             CoreMetrics.registry(Tags.of("process", "modjava", "task", task.get("task").getAsString()), true)) :
                     null) {
            if (metrics != null) {
                metrics.start();
            }
            try {
                switch (task.get("task").getAsString()) {
                    case "installRecipes":
                        RecipeTasks.installRecipes(task, progress);
                        break;
                    case "syncRecipes":
                        RecipeTasks.syncRecipes(task, progress);
                        break;
                    case "dataTableToXlsx":
                        DataTableTasks.toXlsx(task, progress);
                        break;
                    case "bazel":
                        BuildTasks.bazel(task, progress);
                        break;
                    case "modJava":
                        BuildTasks.modJava(task, progress);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown task " + task.get("task"));
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // A RemoteException, such as the partial-success one from syncRecipes, is
                // forwarded unchanged. Any other throwable is wrapped, and String.valueOf turns a
                // null message into the text "null".
                progress.throwRemote(t instanceof RemoteException ? (RemoteException) t :
                        RemoteException.builder(String.valueOf(t.getMessage())).cause(t).build());
                status = REPORTED_FAILURE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Status 1 marks a failure that may not have reached the CLI's receiver, which sets it
            // apart from REPORTED_FAILURE.
            status = 1;
        }
        // The exit ends the JVM even if a task left non-daemon threads running.
        System.exit(status);
    }
}
