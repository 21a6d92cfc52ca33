package io.moderne.cli.modjava;

import com.google.gson.JsonObject;

import org.openrewrite.polyglot.ProgressBar;

public class RecipeTasks {
    public static void installRecipes(JsonObject task, ProgressBar progress) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void syncRecipes(JsonObject task, ProgressBar progress) throws Exception {
        throw new UnsupportedOperationException();
    }

}
