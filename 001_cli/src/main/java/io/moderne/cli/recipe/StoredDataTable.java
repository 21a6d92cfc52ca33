package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.List;

public class StoredDataTable {
    public static List<StoredDataTable> loadAll(Path recipeRunDir) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
