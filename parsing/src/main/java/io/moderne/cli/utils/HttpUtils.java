package io.moderne.cli.utils;

public class HttpUtils {

    /**
     * Joins a base URL and a path with exactly one slash between them.
     */
    public static String urlWithPath(String baseUrl, String path) {
        return baseUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
