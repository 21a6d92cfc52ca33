package io.moderne.cli.modjava;

import com.google.gson.JsonObject;

import org.openrewrite.polyglot.ProgressBar;

public class BuildTasks {
    public static void bazel(JsonObject task, ProgressBar progress) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void modJava(JsonObject task, ProgressBar progress) throws Exception {
        throw new UnsupportedOperationException();
    }

}
