/*
 * Lists the data tables of a recipe run by the names of its .csv files. A missing run directory
 * gives an empty list, while a failed listing throws UncheckedIOException.
 */
package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

/**
 * A data table that a recipe run stored in its run directory as {@code <table name>.csv}.
 */
@Value
public class StoredDataTable {
    String name;

    public static List<StoredDataTable> loadAll(Path recipeRunDir) {
        if (!Files.isDirectory(recipeRunDir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> files = Files.list(recipeRunDir)) {
            // The names are sorted, so the result does not depend on the file system's listing
            // order: b.csv and a.csv give the tables "a", then "b".
            return files.map(f -> f.getFileName().toString())
                    .filter(f -> f.endsWith(".csv"))
                    .sorted()
                    .map(f -> new StoredDataTable(f.substring(0, f.length() - ".csv".length())))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
