package io.moderne.cli.config;

import java.net.URI;
import java.util.List;

import org.openrewrite.GitRemote;

/**
 * One source code management server: its URL, the kind of service, and other URLs it answers on.
 */
public record ScmConfiguration(URI url, GitRemote.Service service, List<URI> alternateUrls) {

    /**
     * The same service at the same URL, a trailing slash aside.
     */
    public boolean matches(ScmConfiguration other) {
        return service == other.service && strip(url).equals(strip(other.url));
    }

    private static String strip(URI uri) {
        return uri.toString().replaceAll("/+$", "");
    }
}
