/*
 * Installs recipe artifacts into an install directory. installRecipes installs a single GAV.
 * syncRecipes queries the tenant's finished recipe deployments over GraphQL and installs each
 * Maven one, and it keeps going past failures so that one bad artifact does not block the rest.
 * Both call install. install builds a synthetic POM that depends on the artifact at runtime scope,
 * resolves that POM with OpenRewrite's Maven resolver, and downloads the jars under
 * installDir/jars. It then scans the artifact's own jar for recipes in a class loader over all the
 * jars and stages the recipe descriptors with RecipeMarketplace.
 */
package io.moderne.cli.modjava;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openrewrite.ExecutionContext;
import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.MavenDownloadingExceptions;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.internal.MavenPomDownloader;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.Scope;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;

public class RecipeTasks {
    /**
     * One Gson instance is shared by both tasks to decode the repository and tenant objects.
     */
    private static final Gson GSON = new Gson();

    public static void installRecipes(JsonObject task, ProgressBar progress) throws Exception {
        // When the task has both keys, repositoryUrl wins; the repository is then built from the
        // URL alone, with null, null and false for the remaining constructor arguments.
        ArtifactRepository repository = task.has("repositoryUrl") ?
                new ArtifactRepository(task.get("repositoryUrl").getAsString(), null, null, false) :
                GSON.fromJson(task.get("repository"), ArtifactRepository.class);
        install(task.get("gav").getAsString(), repository, task.get("mavenCentral").getAsBoolean(),
                Paths.get(task.get("installDir").getAsString()), progress);
    }

    /**
     * Installs every Maven recipe artifact the tenant has deployed; the NuGet ones are left to the CLI.
     */
    public static void syncRecipes(JsonObject task, ProgressBar progress) throws Exception {
        // Each finished deployment becomes a "groupId:artifactId:version" string; for example
        // group g, artifact a and version 1.0 give "g:a:1.0".
        List<String> gavs = new GraphqlRequest("query {\n  recipeDeployments(state: FINISHED) {\n    artifact {\n" +
                                               "      groupId\n      artifactId\n      version\n    }\n  }\n}", "",
                GSON.fromJson(task.get("tenant"), Tenant.class)).responseValues(rv -> {
            Map<String, String> artifact = rv.get("artifact");
            return artifact.get("groupId") + ":" + artifact.get("artifactId") + ":" + artifact.get("version");
        });
        ArtifactRepository repository = GSON.fromJson(task.get("repository"), ArtifactRepository.class);
        Map<String, Exception> failures = new LinkedHashMap<>();
        int installed = 0;
        for (String gav : gavs) {
            // The NuGet test is a case-insensitive prefix match on the group. Matching GAVs are
            // neither installed nor counted in the total reported below.
            if (!gav.toLowerCase().startsWith("org.openrewrite.nuget:")) {
                try {
                    install(gav, repository, task.get("mavenCentral").getAsBoolean(),
                            Paths.get(task.get("installDir").getAsString()), progress);
                    installed++;
                } catch (Exception e) {
                    // A failure is printed, reported as progress and recorded, and then the loop
                    // moves on to the next GAV.
                    e.printStackTrace();
                    progress.intermediateResult("Failed to install " + gav + ": " + e.getMessage());
                    failures.put(gav, e);
                }
            }
        }
        if (!failures.isEmpty()) {
            // With 5 Maven GAVs of which 2 fail, the message reads "2 of 5 recipe artifacts failed
            // to install: …". The cause is the first failure, because the LinkedHashMap keeps
            // insertion order, and partialSuccess is true because 3 were installed.
            throw RemoteException.builder(failures.size() + " of " + (installed + failures.size()) +
                                          " recipe artifacts failed to install: " + String.join(", ", failures.keySet()))
                    .cause(failures.values().iterator().next())
                    .partialSuccess(installed > 0)
                    .build();
        }
    }

    /**
     * Resolves the artifact and its runtime dependencies into the install directory and stages the recipes it holds.
     */
    private static void install(String gav, ArtifactRepository repository, boolean mavenCentral, Path installDir,
                                ProgressBar progress) throws Exception {
        progress.intermediateResult("Resolving " + gav + " from " + repository.getUrl());
        // The gav needs at least three colon-separated parts, or building the dependency below
        // throws ArrayIndexOutOfBoundsException; parts past the third are ignored.
        String[] coordinates = gav.split(":");
        ExecutionContext ctx = new InMemoryExecutionContext();
        // One HttpSender serves both the POM resolver, through ctx, and the artifact downloader
        // further down.
        HttpSender http = new UnirestHttpSender(repository.isSkipSsl());
        HttpSenderExecutionContextView.view(ctx).setHttpSender(http);
        // Settings exist only when the repository has a header. The server id "recipes" matches
        // the repository id in the synthetic POM, so the header goes with every request to that
        // repository.
        MavenSettings settings = repository.getHeaderName() == null ? null : new MavenSettings(null, null, null, null,
                new MavenSettings.Servers(Collections.singletonList(new MavenSettings.Server("recipes", null, null,
                        new MavenSettings.ServerConfiguration(Collections.singletonList(
                                new MavenSettings.HttpHeader(repository.getHeaderName(), repository.getHeaderValue())), null)))));
        // This decides whether Maven Central is searched in addition to the given repository,
        // which also changes the wording of the resolution error below.
        MavenExecutionContextView maven = MavenExecutionContextView.view(ctx).setAddCentralRepository(mavenCentral);
        if (settings != null) {
            maven.setMavenSettings(settings);
        }
        MavenPomDownloader pomDownloader = new MavenPomDownloader(ctx);
        // The synthetic POM has exactly one runtime dependency, the requested artifact. Resolving
        // it therefore yields that artifact at depth 0 and its transitive runtime dependencies at
        // greater depths.
        Pom pom = Pom.builder()
                .gav(new ResolvedGroupArtifactVersion(null, "io.moderne", "recipe-install", "1", null))
                .dependencies(Collections.singletonList(new Dependency(new GroupArtifactVersion(coordinates[0], coordinates[1], coordinates[2]),
                        null, "jar", "runtime", Collections.emptyList(), null)))
                .repositories(Collections.singletonList(MavenRepository.builder().id("recipes").uri(repository.getUrl()).build()))
                .build();
        List<ResolvedDependency> dependencies;
        try {
            dependencies = pom.resolve(Collections.emptyList(), pomDownloader, ctx).resolveDependencies(Scope.Runtime, pomDownloader, ctx);
        } catch (MavenDownloadingException | MavenDownloadingExceptions e) {
            // Several download failures are joined into a single message, separated by "; ".
            throw new IllegalStateException("Unable to resolve " + gav + " from " + repository.getUrl() +
                                            (mavenCentral ? " or Maven Central" : "") + ": " + (e instanceof MavenDownloadingExceptions ?
                    ((MavenDownloadingExceptions) e).getExceptions().stream().map(Throwable::getMessage).collect(Collectors.joining("; ")) :
                    e.getMessage()), e);
        }

        List<Throwable> errors = new ArrayList<>();
        // Download failures go into errors through the callback; the first one becomes the cause
        // if a download returns null.
        MavenArtifactDownloader downloader = new MavenArtifactDownloader(
                new LocalMavenArtifactCache(installDir.resolve("jars")), settings, http, errors::add);
        ResolvedDependency recipeArtifact = null;
        Path recipeJar = null;
        List<Path> jars = new ArrayList<>();
        for (ResolvedDependency dependency : dependencies) {
            // Only jar-type dependencies are downloaded; a dependency of any other type is skipped
            // entirely.
            if ("jar".equals(dependency.getType())) {
                Path jar = downloader.downloadArtifact(dependency);
                if (jar == null) {
                    throw new IllegalStateException("Unable to download " + dependency.getGav(), errors.isEmpty() ? null : errors.get(0));
                }
                // Depth 0 is the requested artifact itself; every other jar is a dependency that
                // is needed on the class path.
                if (dependency.getDepth() == 0) {
                    recipeArtifact = dependency;
                    recipeJar = jar;
                } else {
                    jars.add(jar);
                }
            }
        }
        // This is reached when the requested artifact's own resolved dependency is not of type
        // jar.
        if (recipeJar == null) {
            throw new IllegalStateException(gav + " has no jar to load recipes from");
        }

        List<URL> urls = new ArrayList<>();
        // The recipe jar comes first among the URLs, so its classes are found ahead of any
        // same-named classes in the dependencies, after the parent loader has been asked.
        urls.add(recipeJar.toUri().toURL());
        for (Path jar : jars) {
            urls.add(jar.toUri().toURL());
        }
        // The parent is this class's loader. Closing the loader after the scan releases the open
        // jar files.
        try (URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), RecipeTasks.class.getClassLoader())) {
            Collection<RecipeDescriptor> recipes = Environment.builder().scanJar(recipeJar, jars, classLoader).build().listRecipeDescriptors();
            // Recipes are staged under the version from the resolved dependency, not under the raw
            // coordinates[2] text.
            RecipeMarketplace.stage(installDir, coordinates[0], coordinates[1], recipeArtifact.getVersion(), recipes);
            progress.intermediateResult("Found " + recipes.size() + " recipes in " + coordinates[0] + ":" + coordinates[1] + ":" + recipeArtifact.getVersion());
        }
    }
}
