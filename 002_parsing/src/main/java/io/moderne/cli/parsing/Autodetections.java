package io.moderne.cli.parsing;

import java.util.stream.Stream;

import org.openrewrite.SourceFile;

public class Autodetections {
    public Autodetections(Stream<SourceFile> sources) {
        throw new UnsupportedOperationException();
    }

    public Autodetections enableResources() {
        throw new UnsupportedOperationException();
    }

    public Autodetections enableCSharp() {
        throw new UnsupportedOperationException();
    }

    public Autodetections enableAll() {
        throw new UnsupportedOperationException();
    }
}
