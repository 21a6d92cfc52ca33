package io.moderne.cli.parsing;

import java.io.IOException;
import java.nio.file.Path;

import org.openrewrite.marker.LstProvenance;

public class LstJarFileFragmentWriter {
    public LstJarFileFragmentWriter(String cliVersion, String astWriteVersion, LstProvenance.Type type) {
    }

    public void write(Autodetections sources, Path root, Path outputDir) throws IOException {
        throw new UnsupportedOperationException();
    }
}
