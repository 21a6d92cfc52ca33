package io.moderne.cli.modjava;

import com.google.gson.JsonObject;

import org.openrewrite.polyglot.ProgressBar;

public class DataTableTasks {
    public static void toXlsx(JsonObject task, ProgressBar progress) throws Exception {
        throw new UnsupportedOperationException();
    }

}
