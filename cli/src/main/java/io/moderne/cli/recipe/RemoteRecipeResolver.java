/*
 * Builds a package source for each configured artifact repository, starts a remoting server from
 * the supplied engine, and installs the requested package through it.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.PackageSource;
import org.openrewrite.remote.RemotingRecipeManager;
import org.openrewrite.remote.RemotingServerEngine;

/**
 * Installs a NuGet or npm recipe package through a remoting server (a .NET or Node.js program).
 */
public class RemoteRecipeResolver {
    @SneakyThrows
    public static InstallableRemotingRecipe resolve(GroupArtifactVersion gav, List<ArtifactRepository> repositories,
                                                    boolean includeDefaultSource, boolean useDefaultRegistry,
                                                    Supplier<? extends RemotingServerEngine> engine) {
        List<PackageSource> sources = new ArrayList<>();
        for (ArtifactRepository repository : repositories) {
            PackageSource.Credential credential = null;
            // Only an Authorization header with the Basic scheme becomes a credential; any other
            // header, such as a Bearer token, leaves the credential null.
            if ("Authorization".equalsIgnoreCase(repository.getHeaderName()) && repository.getHeaderValue() != null &&
                repository.getHeaderValue().startsWith("Basic ")) {
                // substring(6) skips "Basic ". The split limit of 2 keeps colons in the password:
                // decoded text "user:pa:ss" gives user "user" and password "pa:ss". Text with no
                // colon gives an empty password.
                String[] user = new String(Base64.getDecoder().decode(repository.getHeaderValue().substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                credential = new PackageSource.Credential(user[0], user.length > 1 ? user[1] : "");
            }
            // The third argument is always null; skipSsl is passed through from the repository.
            sources.add(new PackageSource(new URL(repository.getUrl()), credential, null, repository.isSkipSsl()));
        }
        // try-with-resources closes the server once install returns or throws.
        try (RemotingServerEngine server = engine.get()) {
            server.start();
            // Only the artifact id and version are passed, not the group id. The default source is
            // included only when both flags are true.
            return new RemotingRecipeManager(server, engine).install(gav.getArtifactId(), gav.getVersion(), sources,
                    includeDefaultSource && useDefaultRegistry, new InMemoryExecutionContext());
        }
    }
}
