/*
 * Writes data table rows as CSV through the DataTableWriter interface. Repeated calls gather the
 * tables of several repositories into one file under a single header.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.CsvUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Appends a data table's rows to one CSV file; the header goes in only while the file is empty.
 */
public class CsvDataTableWriter implements DataTableWriter {
    private final Path outputFile;

    public CsvDataTableWriter(Path outputFile, IndentProgressBar progressBar) {
        this.outputFile = outputFile;
    }

    @Override
    public int append(RepositoryStoredDataTable dataTable) throws IOException {
        // This is checked before the file is opened, because CREATE makes the file exist. A file
        // that exists but is empty still gets the header, so two appends write one header followed
        // by both sets of rows.
        boolean empty = !Files.exists(outputFile) || Files.size(outputFile) == 0;
        try (Writer writer = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            if (empty) {
                writer.write(CsvUtils.line(dataTable.getHeader()));
            }
            for (List<String> row : dataTable.getRows()) {
                writer.write(CsvUtils.line(row));
            }
        }
        // The count covers data rows only, not the header line.
        return dataTable.getRows().size();
    }
}
