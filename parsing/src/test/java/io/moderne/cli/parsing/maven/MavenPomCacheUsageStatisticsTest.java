/*
 * Drives one miss and then one hit for the same coordinates through an in-memory delegate, then
 * checks the printed table.
 */
package io.moderne.cli.parsing.maven;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.openrewrite.maven.cache.InMemoryMavenPomCache;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import static org.assertj.core.api.Assertions.assertThat;

class MavenPomCacheUsageStatisticsTest {

    @Test
    void countsMissThenHit() throws Exception {
        MavenPomCacheUsageStatistics cache = new MavenPomCacheUsageStatistics(new InMemoryMavenPomCache());
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(null, "g", "a", "1", null);
        cache.getPom(gav);
        cache.putPom(gav, null);
        // After the put of null, the delegate answers with an empty Optional, which is counted as
        // a hit, so the pom row reads 1 and 1.
        cache.getPom(gav);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cache.printStats(new PrintStream(out, true, StandardCharsets.UTF_8));
        // containsPattern allows any column padding between the kind and the two counts.
        assertThat(out.toString(StandardCharsets.UTF_8))
                .startsWith("POM cache statistics")
                .containsPattern("pom\\s+1\\s+1");
    }
}
