/*
 * Identifies the platform by substring checks on os.name, which is read and lowercased once when
 * the class loads.
 */
package io.moderne.cli.utils;

public class OperatingSystem {
    private static final String NAME = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return NAME.contains("win");
    }

    public static boolean isLinux() {
        return NAME.contains("linux");
    }

    public static boolean isMacOS() {
        return NAME.contains("mac");
    }
}
