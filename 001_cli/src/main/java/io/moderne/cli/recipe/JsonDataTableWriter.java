package io.moderne.cli.recipe;

import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;
import java.util.List;

public class JsonDataTableWriter implements DataTableWriter {
    public JsonDataTableWriter(Path outputFile, IndentProgressBar progressBar, List<String> fields) {
    }

    @Override
    public int append(RepositoryStoredDataTable dataTable) {
        throw new UnsupportedOperationException();
    }
}
