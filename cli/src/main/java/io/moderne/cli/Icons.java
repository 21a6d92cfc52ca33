/*
 * Holds four single-character symbols for a step, success, failure and warning.
 */
package io.moderne.cli;

public class Icons {
    public static final String STEP = "▶";
    public static final String SUCCESS = "✓";
    public static final String FAILURE = "✗";
    public static final String WARNING = "⚠";
}
