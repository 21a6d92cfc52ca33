package io.moderne.cli.build;

public class DependencyResolutionIdentifiers {
    /**
     * Logged by the Maven plugin followed by the milliseconds only. Readers split lines on it as a
     * regular expression, so it holds no regex metacharacters.
     */
    public static final String RESOLUTION_TIME_PREFIX = "Moderne dependency resolution time in ms: ";
}
