package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;

import java.util.List;
import java.util.function.Supplier;

import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.RemotingServerEngine;

public class RemoteRecipeResolver {
    public static InstallableRemotingRecipe resolve(GroupArtifactVersion gav, List<ArtifactRepository> repositories,
                                                    boolean includeDefaultSource, boolean useDefaultRegistry,
                                                    Supplier<? extends RemotingServerEngine> engine) {
        throw new UnsupportedOperationException();
    }
}
