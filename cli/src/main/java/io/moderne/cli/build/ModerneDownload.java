/*
 * Looks up the newest LST build the Moderne platform holds for a local repository and, when its
 * changeset equals the local HEAD, prepares the list of artifact URLs to fetch. findCached writes
 * each decision to the build log and returns null on any mismatch or missing data. Otherwise it
 * builds an instance holding the URLs, the ingestion timestamp and an SSL-skipping flag. download
 * then fetches every URL into an output directory and records the timestamp in
 * download.properties. The constructor is private, so an instance only comes from findCached,
 * which must run first.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.config.RepositoryConfigs;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.jetbrains.annotations.Nullable;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.lib.Ref;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.maven.MavenSettings;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ModerneDownload {
    private final Repository repository;
    private final String ingestedTimestamp;
    /**
     * Absolute artifact URLs in the order the platform listed its asts; their count decides how
     * download names the output files.
     */
    private final List<URI> downloadUrls;
    /**
     * Taken from the configured LST artifact endpoint in findCached; download uses it only when no
     * artifact store is configured for the repository.
     */
    private final boolean skipSSL;

    /**
     * Greedy groups, so extra colons end up in the group id: "a:b:c:jar:ast:1" gives group "a:b",
     * artifact "c", version "1".
     */
    private static final Pattern MAVEN_LOCATION = Pattern.compile("(.*):(.*):jar:ast:(.*)");
    
    /**
     * Returns null unless the platform has a build whose changeset equals the local HEAD; the
     * build log gets one line per check so the skip reason is visible.
     */
    @Nullable
    @SneakyThrows
    public static ModerneDownload findCached(Repository repository, Tenant tenant, Path buildLog) {
        try (PrintWriter out = LogUtils.createLogWriter(buildLog)) {
            out.println("\nChecking for matching LST in Moderne");

            if (repository.isNoLst()) {
                out.println("  No LSTs are present in the platform for this repository.");
                return null;
            }

            String headChangeset = null;
            // Metadata-only repositories have no working tree to open, so the changeset comes from
            // the stored git provenance.
            if (repository.isMetadataOnly()) {
                headChangeset = repository.getGitProvenance().getChange();
            } else {
                // If opening the repository throws, headChangeset stays null and the comparison
                // below then fails for any non-null platform changeset.
                try (Git git = Git.open(repository.getRootDir().toFile())) {
                    Ref headRef = git.getRepository().getRefDatabase().findRef("HEAD");
                    if (headRef == null || headRef.getObjectId() == null) {
                        out.println("  Changeset for HEAD ref not found, skipping download check");
                        return null;
                    }
                    headChangeset = headRef.getObjectId().name();
                    out.println("  Changeset for HEAD ref is " + headChangeset);
                } catch (IOException ignored) {
                }
            }

            // Asks for the newest build's changeset, its ingestion time and the url and location
            // of each AST artifact.
            String query = "query($repositoryInput: RepositoryInput!) {\n" +
                    "  latestBuild(repositoryInput: $repositoryInput) {\n" +
                    "    changeset\n" +
                    "    ingested\n" +
                    "    asts {\n" +
                    "      url\n" +
                    "      location\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";

            GitProvenance gitProvenance = repository.getGitProvenance();
            // The variables are built by string formatting, so each value is escaped first; a null
            // value is formatted as the text null inside the quotes.
            String variables = String.format("{\"repositoryInput\":{\"origin\":\"%s\", \"path\":\"%s\", \"branch\":\"%s\"}}",
                    escapeJson(gitProvenance.getRepositoryOrigin()), escapeJson(repository.getRepositoryPath()),
                    escapeJson(gitProvenance.getBranch()));

            GraphqlRequest graphqlRequest = new GraphqlRequest(query, variables, tenant);
            // A null response means the platform has no build for this origin, path and branch.
            @SuppressWarnings("unchecked") Map<String, ?> latestBuild = (Map<String, ?>) graphqlRequest.response();
            if (latestBuild == null) {
                out.println("  The repository is not in Moderne");
                return null;
            }

            String changeset = (String) latestBuild.get("changeset");
            // Exact string match, so a local commit made after the platform's build was ingested
            // makes the cached LST unusable.
            if (!changeset.equals(headChangeset)) {
                out.println("  The current LST in Moderne does not match. It has changeset " + changeset);
                return null;
            }
            out.println("  The current LST in Moderne has a matching changeset");

            @SuppressWarnings("unchecked") List<Map<String, String>> asts =
                    (List<Map<String, String>>) latestBuild.get("asts");
            List<URI> downloadUrls = new ArrayList<>();
            for (Map<String, String> ast : asts) {
                // One URL per AST: the internal http base is swapped for the public https one,
                // then the location, rewritten to a path, is appended.
                String baseUrl = ast.get("url").replace("http://artifacts.internal.example", "https://artifacts.public.example");
                String path = rewriteMavenToDownloadLocation(ast.get("location"));
                String downloadUrl = HttpUtils.urlWithPath(baseUrl, path);
                out.println("  Downloading " + downloadUrl);
                downloadUrls.add(URI.create(downloadUrl));
            }

            // The flag is true only when an artifact store is configured for the repository, it
            // has an endpoint, and that endpoint asks to skip SSL.
            RepositoryConfigs<ArtifactStore> configs = GlobalConfig.getInstance().getLstsArtifacts();
            return new ModerneDownload(repository, (String) latestBuild.get("ingested"), downloadUrls,
                    configs.isConfigured(repository) &&
                            configs.lookup(repository).getEndpoint() != null &&
                            Objects.requireNonNull(configs.lookup(repository).getEndpoint()).isSkipSsl());
        } catch (IOException ignored) {
        }
        // Reached only after an IOException escapes the try block, such as a failure to open the
        // log writer.
        return null;
    }

    /**
     * Locations that do not match the Maven pattern are returned unchanged and treated as a ready
     * path.
     */
    private static String rewriteMavenToDownloadLocation(String maybeMavenLocation) {
        Matcher matcher = MAVEN_LOCATION.matcher(maybeMavenLocation);
        if (!matcher.matches()) {
            return maybeMavenLocation;
        }

        String groupId = matcher.group(1);
        String artifactId = matcher.group(2);
        String version = matcher.group(3);

        // "org.example:app:jar:ast:1.2.0" becomes "org/example/app/1.2.0/app-1.2.0-ast.jar", one
        // folder per part of the group, as in a Maven layout.
        return String.format("%s/%s/%s/%s-%s-ast.jar",
                groupId.replace('.', '/'),
                artifactId,
                version,
                artifactId,
                version);
    }

    // Escapes a value for use inside a JSON string literal
    @Nullable
    private static String escapeJson(@Nullable String value) {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Downloads every URL into outputDir and returns the written files in URL order; a failed
     * response stops the loop and the files already written stay on disk.
     */
    @SneakyThrows
    public List<Path> download(Path outputDir) {
        GlobalConfig globalConfig = GlobalConfig.getInstance();
        RepositoryConfigs<ArtifactStore> lstArtifactConfigs = globalConfig.getLstsArtifacts();
        ArtifactStore.Endpoint endPoint = null;
        HttpSender httpSender;
        // A configured store decides SSL from its own endpoint, overriding the stored flag;
        // without one the flag from findCached is used.
        if (lstArtifactConfigs.isConfigured(repository)) {
            ArtifactStore resolvedPublicationRepo = lstArtifactConfigs.lookup(repository);
            endPoint = resolvedPublicationRepo.getEndpoint();
            httpSender = new UnirestHttpSender(endPoint != null && endPoint.isSkipSsl());
        } else {
            httpSender = new UnirestHttpSender(skipSSL);
        }

        List<Path> downloaded = new ArrayList<>();
        for (int i = 0; i < downloadUrls.size(); i++) {
            URI url = downloadUrls.get(i);
            String path = url.getPath();
            // Named after the last path segment; with two or more URLs an index prefix keeps
            // same-named files apart, e.g. 0-app-1.2.0-ast.jar and 1-app-1.2.0-ast.jar, while a
            // single URL keeps the bare name.
            Path outputFile = outputDir.resolve((downloadUrls.size() == 1 ? "" : i + "-") +
                    path.substring(path.lastIndexOf('/') + 1));
            HttpSender.Request.Builder request = httpSender.get(url.toString());
            // Only add auth if the URL is for the chosen endpoint
            if (endPoint != null) {
                URL endpointUrl = endPoint.getUrl();
                if (url.getHost().equals(endpointUrl.getHost()) && url.getPort() == endpointUrl.getPort()) {
                    MavenSettings.HttpHeader authorization = endPoint.getMavenSettings().getAuthorization();
                    if (authorization != null) {
                        request.withHeader(authorization.getName(), authorization.getValue());
                    }
                }
            }
            try (HttpSender.Response response = request.send()) {
                if (response.isSuccessful()) {
                    // Without copy options this throws if the file already exists, so outputDir
                    // must not hold an earlier download of the same name.
                    Files.copy(response.getBody(), outputFile);
                    downloaded.add(outputFile);
                } else {
                    throw new IOException(String.format("Received a HTTP %d while attempting to download %s from Moderne",
                            response.getCode(), url));
                }
            }
        }

        // Written only after every download succeeded; the file holds only the ingested key.
        try (Writer propertyArtifact = Files.newBufferedWriter(outputDir.resolve("download.properties"))) {
            Properties properties = new Properties();
            properties.put("ingested", ingestedTimestamp);
            properties.store(propertyArtifact, null);
        } catch (IOException e) {
            throw new CommandException("Failed to write properties of the downloaded cached LSTs coming from Moderne", e);
        }

        return downloaded;
    }
}
