package io.moderne.cli.recipe;

import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;

public class CsvDataTableWriter implements DataTableWriter {
    public CsvDataTableWriter(Path outputFile, IndentProgressBar progressBar) {
    }

    @Override
    public int append(RepositoryStoredDataTable dataTable) {
        throw new UnsupportedOperationException();
    }
}
