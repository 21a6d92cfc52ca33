/*
 * Merges one named recipe data table from every repository partition's recipe run directory into a
 * single output: CSV, JSON limited to chosen fields, or by default a temporary CSV that is handed
 * to a RemoteBuildRunner to write the final file (.xlsx by default). run resolves the output
 * options and target path, then loops over partitions and calls writeDataTable, which appends each
 * partition's rows to the same file. Without --data-table it only lists the table names it finds
 * and then fails. isJsonToConsole decides both whether the JSON result is echoed to stdout and
 * whether the inherited post-run step is skipped.
 */
package io.moderne.cli.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.verils.gotemplate.GoTemplate;
import io.github.verils.gotemplate.GoTemplateFactory;
import io.github.verils.gotemplate.TemplateExecutionException;
import io.github.verils.gotemplate.TemplateNotFoundException;
import io.github.verils.gotemplate.TemplateParseException;
import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.git.PostRecipeRunCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.RemoteBuildRunner;
import io.moderne.cli.recipe.CsvDataTableWriter;
import io.moderne.cli.recipe.DataTableWriter;
import io.moderne.cli.recipe.JsonDataTableWriter;
import io.moderne.cli.recipe.RepositoryStoredDataTable;
import io.moderne.cli.recipe.StoredDataTable;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(
        name = "study",
        header = "Produces studies from OpenRewrite recipe data tables locally.",
        description = "Data tables are an important part of performing large scale impact analyses on source code.")
public class Study extends PostRecipeRunCommand {
    @CommandLine.Option(names = "--data-table", description = "The name of the data table to study.")
    @Nullable
    String dataTableName;

    @AllArgsConstructor
    @NoArgsConstructor
    public static class JsonOptions {
        // Format: `--json name,age`
        @CommandLine.Option(names = "--json", split = ",", arity = "0..1", description = "Output the data table in JSON format with the specified fields. If no value is provided, all columns from the data table will be kept.")
        @Nullable
        List<String> jsonFields;

        @CommandLine.Option(names = "--template")
        @Nullable
        String template;
    }


    static class CsvOptions {
        @CommandLine.Option(names = "--csv", description = "Output in CSV format", defaultValue = "false")
        public boolean isCsvOutput;
    }

    static class OutputOptions {
        /**
         * Not exclusive, so --json and --template may be given together in one group.
         */
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..*")
        @Nullable
        JsonOptions jsonOptions;

        @CommandLine.ArgGroup
        @Nullable
        CsvOptions csvOptions;
    }

    /**
     * Exclusive by picocli's default, so the JSON group and --csv cannot both be used.
     */
    @CommandLine.ArgGroup
    OutputOptions outputOptions = new OutputOptions();

    @CommandLine.Option(names = {"-o", "--output-file"}, description = "The location to output the data table.")
    @Nullable
    Path outputFile;

    @Override
    @SneakyThrows
    public void run() {
        // Computed once and reused for every partition, both when listing tables and when writing
        // rows.
        String recipeRunDirName = recipeRunDirName();

        List<Repository> repositories = listRepositories();

        if (dataTableName == null) {
            // A LinkedHashSet drops names repeated across partitions and keeps the order in which
            // they were first seen.
            Set<String> allDataTables = new LinkedHashSet<>();
            for (Repository repository : repositories) {
                for (Repository partition : repository.getPartitions()) {
                    for (StoredDataTable dataTable : StoredDataTable.loadAll(partition.recipeRunDir(recipeRunDirName))) {
                        allDataTables.add(dataTable.getName());
                    }
                }
            }

            spec.commandLine().getOut().println("Available data tables:");
            for (String name : allDataTables) {
                spec.commandLine().getOut().println("> " + name);
            }

            throw new CommandException("Data table name must be provided.", "Choose one of the listed data tables");
        }

        showMessage("Building a combined data table from results on every repository");

        // For example, --csv sets this true, while no output options at all leave both this false
        // and createTemporaryOutput true.
        boolean useCsv = outputOptions.csvOptions != null && outputOptions.csvOptions.isCsvOutput;
        boolean createTemporaryOutput = !useCsv && outputOptions.jsonOptions == null;
        Path actualOutputFile = outputFile;

        if (actualOutputFile == null) {
            if (outputOptions.jsonOptions != null && outputOptions.jsonOptions.jsonFields != null) {
                actualOutputFile = ConfigurationDirectory.dotModerne().resolve(dataTableName + ".json");
            } else {
                // For example, --data-table Foo with --csv writes Foo.csv in the working
                // directory, while Foo with no format writes Foo.xlsx.
                actualOutputFile = Paths.get(dataTableName + (useCsv ? ".csv" : ".xlsx"));
            }
        }

        // For example, --json a,b -o out.csv is rejected because the JSON writer is used whenever
        // fields are given.
        if (outputOptions.jsonOptions != null && outputOptions.jsonOptions.jsonFields != null && !actualOutputFile.toFile().getName().endsWith(".json")) {
            throw new CommandException(Ansi.ansi().render("Output file must be a JSON file when using @|bold --json|@"));
        }

        // Remove an existing data table file before we stream write to it
        if (Files.exists(actualOutputFile) && !actualOutputFile.toFile().delete()) {
            throw new CommandException("Unable to delete existing data table " + Links.link(actualOutputFile));
        }

        // Stays null unless the default path is taken, which the early-return check below relies
        // on.
        Path temporaryCsvFile = null;
        if (createTemporaryOutput) {
            try {
                temporaryCsvFile = Files.createTempFile("mod", ".csv");
            } catch (IOException e) {
                throw new CommandException("Failed to create temporary file", e);
            }
        }


        try (
                IndentProgressBar progressBar = progressBar();
                RemoteProgressBarReceiver progressReceiver = new RemoteProgressBarReceiver(progressBar);
        ) {
            // The partition count is the maximum, as step() is called once per partition.
            progressBar.setMax(repositories.stream().mapToInt(repository -> repository.getPartitions().size()).sum());
            int rowCount = 0;
            for (Repository repository : repositories) {
                for (Repository partition : repository.getPartitions()) {
                    showPartition(progressBar, partition);
                    progressBar.indent();

                    // Partitions without a run directory are only warned about, so one unbuilt
                    // repository does not stop the study.
                    if (Files.exists(partition.recipeRunDir(recipeRunDirName))) {
                        if (createTemporaryOutput) {
                            // The default path always writes CSV to the temporary file and leaves
                            // the final format to the build runner.
                            rowCount += writeDataTable(partition, recipeRunDirName, temporaryCsvFile, true, progressBar);
                        } else {
                            rowCount += writeDataTable(partition, recipeRunDirName, actualOutputFile, useCsv, progressBar);
                        }
                    } else {
                        progressBar.intermediateResult(Icons.WARNING + " No matching recipe run was found in this repository, skipping");
                    }

                    // Unindent and step run for skipped partitions too, so the progress count
                    // reaches the partition total set above.
                    progressBar.unindent().step();
                }
            }

            progressBar.finish("\nStudied " + repositories.size() + " repositories for a total of " + rowCount + " rows");

            // Some repositories have results, but none of them have results for the data table we're looking for
            if (rowCount == 0 && temporaryCsvFile != null) {
                //noinspection ResultOfMethodCallIgnored
                temporaryCsvFile.toFile().delete();
                return;
            }

            if (createTemporaryOutput) {
                try {
                    // The runner reports progress back through the receiver's port and logs to
                    // study.log under the configuration directory.
                    RemoteBuildRunner buildRunner = RemoteBuildRunner.builder(
                            path,
                            ConfigurationDirectory.dotModerne().resolve("study.log"),
                            progressReceiver.getPort()
                    ).withJvmArguments(config.jvmArguments(null, null, null)).build();

                    // The finally block removes the temporary CSV even if the runner throws.
                    buildRunner.run(temporaryCsvFile, dataTableName, actualOutputFile);
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    temporaryCsvFile.toFile().delete();
                }
            }

            // A missing output file is taken to mean no rows were produced or the table name was
            // wrong.
            if (actualOutputFile.toFile().exists()) {
                showMessages(Collections.singletonList("Open " + Links.link(actualOutputFile)));
            } else {
                showMessages(Collections.singletonList("Double-check that the data table name was spelled correctly or that the recipe produced results."));
            }

            if (isJsonToConsole()) {
                PrintWriter writer = spec.commandLine().getOut();
                // With a template, the file is parsed and rendered but left on disk; only the
                // plain branch deletes it.
                if (outputOptions.jsonOptions != null && outputOptions.jsonOptions.template != null) {
                    // Render the JSON rows through the Go template
                    GoTemplateFactory gotemplate = new GoTemplateFactory();
                    try (BufferedReader reader = Files.newBufferedReader(actualOutputFile)) {
                        gotemplate.parse("study", outputOptions.jsonOptions.template);
                        Gson gson = new GsonBuilder().create();
                        // The anonymous TypeToken subclass keeps the generic list-of-maps type for
                        // Gson, which reads JSON numbers into these maps as Double.
                        List<Map<String, Object>> data = gson.fromJson(reader, new TypeToken<List<Map<String, Object>>>() {
                        });
                        GoTemplate template = gotemplate.getTemplate("study");
                        // The whole list of rows is the template's root data, so the template
                        // iterates over it itself.
                        template.execute(data, writer);
                        writer.flush();
                    } catch (TemplateParseException | TemplateNotFoundException e) {
                        throw new CommandException("Failed to parse template", e);
                    } catch (TemplateExecutionException | IOException e) {
                        throw new CommandException("Failed to execute template", e);
                    }
                } else {
                    // Directly write JSON to stdout and then delete the file
                    try (BufferedReader reader = Files.newBufferedReader(actualOutputFile)) {
                        reader.lines().forEach(writer::println);
                        // The file is deleted only after every line has been printed, since in
                        // this mode stdout is the only intended output.
                        Files.delete(actualOutputFile);
                    } catch (IOException e) {
                        throw new CommandException("Failed to write JSON to output", e);
                    }
                }
            }
        }
    }

    /**
     * Returns the number of rows this partition added, or 0 when the table is absent, no writer
     * applies, or writing fails.
     */
    private int writeDataTable(Repository partition, String recipeRun, Path outputFile, boolean useCsv, IndentProgressBar progressBar) {
        // requireNonNull cannot fail here, because run throws before reaching the writes when no
        // table name was given.
        RepositoryStoredDataTable dataTable = RepositoryStoredDataTable.loadDataTable(partition.recipeRunDir(recipeRun), Objects.requireNonNull(dataTableName), progressBar);
        // A null result means this partition's run directory has no table by that name.
        if (dataTable == null) {
            return 0;
        }
        try {
            DataTableWriter writer = null;
            // CSV takes priority; JSON is used only when fields were given. With neither, nothing
            // is written and 0 is returned.
            if (useCsv) {
                writer = new CsvDataTableWriter(outputFile, progressBar);
            } else if (outputOptions.jsonOptions != null && outputOptions.jsonOptions.jsonFields != null) {
                //noinspection ConstantConditions
                writer = new JsonDataTableWriter(outputFile, progressBar, outputOptions.jsonOptions.jsonFields);
            }

            if (writer == null) {
                return 0;
            }

            // The writer appends to outputFile, so rows from successive partitions end up in the
            // same file.
            return writer.append(dataTable);
        } catch (IOException e) {
            // An I/O failure is reported as a warning and counted as zero rows, letting the
            // remaining partitions still be written.
            progressBar.intermediateResult(Icons.WARNING + " Failed to write data table data for " + partition + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public final boolean shouldSkipPostRun() {
        // The post-run step is skipped unless JSON goes to the console.
        return !isJsonToConsole();
    }

    private boolean isJsonToConsole() {
        // Only true with --json fields and no -o, in which case the default .json under the
        // configuration directory is printed and not kept as the result.
        return outputOptions.jsonOptions != null && outputOptions.jsonOptions.jsonFields != null && outputFile == null;
    }
}
