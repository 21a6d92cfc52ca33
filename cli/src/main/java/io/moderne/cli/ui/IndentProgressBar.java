package io.moderne.cli.ui;

import java.io.PrintWriter;
import java.util.Collections;

import org.openrewrite.polyglot.ProgressBar;

/**
 * A progress bar that prints its intermediate results as indented lines. Calls may come from the
 * thread that receives a child process's progress, so they are synchronized.
 */
public class IndentProgressBar implements ProgressBar {
    private final PrintWriter out;
    private int indent;

    public IndentProgressBar(PrintWriter out) {
        this.out = out;
    }

    public synchronized IndentProgressBar indent() {
        indent++;
        return this;
    }

    public synchronized IndentProgressBar unindent() {
        indent = Math.max(0, indent - 1);
        return this;
    }

    @Override
    public synchronized void intermediateResult(String message) {
        for (String line : message.split("\\R")) {
            out.println(String.join("", Collections.nCopies(indent, "    ")) + line);
        }
        out.flush();
    }

    @Override
    public synchronized void finish(String message) {
        out.println(message);
        out.flush();
    }

    @Override
    public void step() {
    }

    @Override
    public IndentProgressBar setExtraMessage(String extraMessage) {
        return this;
    }

    @Override
    public IndentProgressBar setMax(int max) {
        return this;
    }

    @Override
    public void close() {
        out.flush();
    }
}
