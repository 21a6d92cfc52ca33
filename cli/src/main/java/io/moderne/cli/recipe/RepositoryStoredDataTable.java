/*
 * Loads one data table from a recipe run directory. The first CSV record becomes the header and
 * the rest become the rows.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.Icons;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.CsvUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One repository's copy of a data table: the column names and the rows of its CSV file.
 */
@Value
public class RepositoryStoredDataTable {
    List<String> header;
    List<List<String>> rows;

    public static @Nullable RepositoryStoredDataTable loadDataTable(Path recipeRunDir, String name, IndentProgressBar progressBar) {
        Path csv = recipeRunDir.resolve(name + ".csv");
        if (!Files.exists(csv)) {
            return null;
        }
        try {
            List<List<String>> records = CsvUtils.read(csv);
            // A missing or empty file gives null. A read error also gives null, after a warning on
            // the progress bar. The rows are a subList view of the parsed records.
            return records.isEmpty() ? null : new RepositoryStoredDataTable(records.get(0), records.subList(1, records.size()));
        } catch (IOException e) {
            progressBar.intermediateResult(Icons.WARNING + " Unable to read " + csv + ": " + e.getMessage());
            return null;
        }
    }
}
