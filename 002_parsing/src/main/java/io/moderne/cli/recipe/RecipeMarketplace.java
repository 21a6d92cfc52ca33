package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.Map;

import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.remote.InstallableRemotingRecipe;

public class RecipeMarketplace {
    public static Path installDir(String id) {
        throw new UnsupportedOperationException();
    }

    public void save(Path index) {
        throw new UnsupportedOperationException();
    }

    public void uninstall(String groupId, String artifactId) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        throw new UnsupportedOperationException();
    }

    public void installNupkg(GroupArtifactVersion gav, InstallableRemotingRecipe recipe, String jobId, Path index) {
        throw new UnsupportedOperationException();
    }

    public void installNpm(GroupArtifactVersion gav, InstallableRemotingRecipe recipe, String jobId, Path index) {
        throw new UnsupportedOperationException();
    }
}
