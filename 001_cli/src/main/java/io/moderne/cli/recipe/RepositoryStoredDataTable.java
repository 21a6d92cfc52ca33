package io.moderne.cli.recipe;

import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public class RepositoryStoredDataTable {
    public static @Nullable RepositoryStoredDataTable loadDataTable(Path recipeRunDir, String name, IndentProgressBar progressBar) {
        throw new UnsupportedOperationException();
    }
}
