package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.nio.file.Path;

import org.openrewrite.polyglot.RemoteProgressBarReceiver;

class ModJavaBuild {
    ModJavaBuild(FileInclusion inclusion) {
    }

    public boolean hasWork(BuildJob job) {
        throw new UnsupportedOperationException();
    }

    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        throw new UnsupportedOperationException();
    }
}
