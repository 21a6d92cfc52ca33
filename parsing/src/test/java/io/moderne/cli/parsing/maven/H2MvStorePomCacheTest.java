/*
 * Opens the same cache file twice. A stored POM must survive closing and reopening, while a
 * recorded absence is visible only until the cache is closed.
 */
package io.moderne.cli.parsing.maven;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.maven.internal.RawPom;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import static org.assertj.core.api.Assertions.assertThat;

class H2MvStorePomCacheTest {

    @Test
    void keepsOnlyDownloadedPomsAcrossReopen(@TempDir Path dir) throws Exception {
        // A minimal POM with one property, so the reopened copy can be checked for more than its
        // coordinates.
        Pom pom = RawPom.parse(new ByteArrayInputStream((
                "<project><groupId>g</groupId><artifactId>a</artifactId><version>1</version>" +
                "<properties><p>v</p></properties></project>").getBytes(StandardCharsets.UTF_8)), null)
                .toPom(null, null);
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(null, "g", "a", "1", null);
        ResolvedGroupArtifactVersion missing = new ResolvedGroupArtifactVersion(null, "g", "b", "1", null);
        Path file = dir.resolve("cache.db");

        try (H2MvStorePomCache cache = new H2MvStorePomCache(file)) {
            // A key never put reads as null (unknown), not as an empty Optional.
            assertThat(cache.getPom(gav)).isNull();
            cache.putPom(gav, pom);
            cache.putPom(missing, null);
            // While the cache is open, a put of null reads back as an empty Optional, meaning
            // known to be missing.
            assertThat(cache.getPom(missing)).isEmpty();
        }
        try (H2MvStorePomCache cache = new H2MvStorePomCache(file)) {
            assertThat(cache.getPom(gav)).hasValueSatisfying(p -> {
                assertThat(p.getGav()).isEqualTo(pom.getGav());
                assertThat(p.getProperties()).containsEntry("p", "v");
            });
            // After reopening, the recorded absence reads as null again; only real POMs were kept
            // in the file.
            assertThat(cache.getPom(missing)).isNull();
        }
    }
}
