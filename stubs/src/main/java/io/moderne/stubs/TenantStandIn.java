// Stand-in for the Moderne tenant API: answers the GraphQL queries the CLI sends (latestBuild, recipeDeployments,
// scmConfigurations) and serves files for download, all from a data file. Usage: TenantStandIn <dataFile.json> [port]
// Data file example (every key is optional; "authorization", when set, must match each GraphQL request's Authorization header;
// files are served without it, as a download is no tenant API call):
// {
//   "authorization": "Bearer local-token",
//   "scmConfigurations": [{"resourceId": "https://github.com", "__typename": "GitHubConfiguration", "alternateUrls": []}],
//   "recipeDeployments": [{"artifact": {"groupId": "org.openrewrite.nuget", "artifactId": "Rewrite.Recipes",
//                                       "version": "1.0.0", "datedSnapshotVersion": null}}],
//   "latestBuilds": [{"origin": "github.com", "path": "org/repo", "branch": "main", "changeset": "<sha>",
//                     "ingested": "2024-12-01T10:00:00Z",
//                     "asts": [{"url": "http://localhost:8080/files", "location": "repo-ast.jar"}]}],
//   "files": {"repo-ast.jar": "/path/to/repo-ast.jar"}
// }
package io.moderne.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TenantStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: TenantStandIn <dataFile.json> [port]");
            System.exit(2);
        }
        JsonNode data = MAPPER.readTree(new File(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", exchange -> {
            if (authorized(exchange, data)) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                } else {
                    JsonNode request = MAPPER.readTree(exchange.getRequestBody());
                    send(exchange, 200, "application/json", MAPPER.writeValueAsBytes(answer(request, data)));
                }
            }
        });
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            JsonNode file = data.path("files").path(name);
            Path path = file.isTextual() ? Paths.get(file.asText()) : null;
            if (path == null || !Files.isRegularFile(path)) {
                send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(path));
            }
        });
        server.start();
        System.out.println("Listening on http://localhost:" + server.getAddress().getPort());
    }

    private static JsonNode answer(JsonNode request, JsonNode data) throws IOException {
        String query = request.path("query").asText();
        JsonNode variables = request.path("variables");
        if (variables.isTextual() && !variables.asText().isBlank()) {
            variables = MAPPER.readTree(variables.asText());
        }
        ObjectNode answer = MAPPER.createObjectNode();
        // Picks one answer by searching the query text for a field name. A query naming several of
        // these fields gets only the first match, whereas a GraphQL server resolves every
        // top-level field it selects.
        if (query.contains("latestBuild")) {
            JsonNode input = variables.path("repositoryInput");
            JsonNode found = NullNode.getInstance();
            for (JsonNode build : data.path("latestBuilds")) {
                if (build.path("origin").equals(input.path("origin")) &&
                    build.path("path").equals(input.path("path")) &&
                    build.path("branch").equals(input.path("branch"))) {
                    // Keeps these three fields whatever the query selected, unlike a GraphQL
                    // server, which returns exactly the selected fields.
                    found = ((ObjectNode) build.deepCopy()).retain("changeset", "ingested", "asts");
                    break;
                }
            }
            answer.putObject("data").set("latestBuild", found);
        } else if (query.contains("recipeDeployments") || query.contains("scmConfigurations")) {
            String field = query.contains("recipeDeployments") ? "recipeDeployments" : "scmConfigurations";
            answer.putObject("data").set(field, data.has(field) ? data.get(field) : MAPPER.createArrayNode());
        } else {
            answer.putArray("errors").addObject().put("message", "Unsupported query");
        }
        return answer;
    }

    private static boolean authorized(HttpExchange exchange, JsonNode data) throws IOException {
        JsonNode authorization = data.path("authorization");
        if (authorization.isTextual() && !authorization.asText().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        return true;
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
