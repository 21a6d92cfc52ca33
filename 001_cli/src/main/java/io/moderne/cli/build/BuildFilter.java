package io.moderne.cli.build;

import java.nio.file.Path;
import java.util.function.Predicate;

public class BuildFilter implements Predicate<Path> {
    @Override
    public boolean test(Path path) {
        throw new UnsupportedOperationException();
    }
}
