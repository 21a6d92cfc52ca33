/*
 * Sends one GraphQL POST to the tenant's graphql endpoint and turns the first field under "data"
 * into Java values. send builds the body from the query and variables, adds the Authorization
 * header when the tenant has one, and sends it through UnirestHttpSender with the tenant's skipSsl
 * setting. The three response methods differ only in how they convert the node send returns, and
 * each call sends a new request. An unsuccessful status, a GraphQL error, or an I/O or runtime
 * failure all reach the caller as CommandException.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.utils.HttpUtils;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ipc.http.HttpSender;

/**
 * One GraphQL query to the tenant's API. Its response is the value of the single field that the
 * query asks for.
 */
public class GraphqlRequest {
    /**
     * Turning off unknown-property failures lets responseAsList map objects that have more fields
     * than the target type declares.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String query;
    private final String variables;
    private final Tenant tenant;

    public GraphqlRequest(String query, String variables, Tenant tenant) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
    }

    public @Nullable Object response() {
        // Gives plain maps, lists, strings and numbers; a JSON null field gives null.
        return MAPPER.convertValue(send(), Object.class);
    }

    public <T> List<T> responseAsList(Class<T> type) {
        // The field must be a JSON array whose elements Jackson can convert to the given type;
        // otherwise the conversion throws.
        return MAPPER.convertValue(send(), MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> responseValues(Function<Map<String, Map<String, String>>, T> mapper) {
        // Each element is cast to a map of string keys to maps of strings without being checked.
        // For example, {"node": {"id": "x"}} reaches the mapper as a map from "node" to {"id":
        // "x"}.
        return ((List<Map<String, Map<String, String>>>) MAPPER.convertValue(send(), List.class)).stream()
                .map(mapper)
                .collect(Collectors.toList());
    }

    private JsonNode send() {
        // Uses the API host when there is one, and otherwise the web host.
        URL api = tenant.getApiHost() == null ? tenant.getHost() : tenant.getApiHost();
        String url = HttpUtils.urlWithPath(api.toString(), "graphql");
        try {
            ObjectNode body = MAPPER.createObjectNode().put("query", query);
            // An empty variables string sends {}. Text that is not valid JSON makes readTree
            // throw, and that failure ends up wrapped in the catch below.
            body.set("variables", variables.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(variables));
            HttpSender.Request.Builder request = new UnirestHttpSender(tenant.isSkipSsl()).post(url)
                    .withContent("application/json", MAPPER.writeValueAsBytes(body));
            if (tenant.getAuthorization() != null) {
                request.withHeader("Authorization", tenant.getAuthorization());
            }
            // The response is closed when this block ends, whether it returns or throws.
            try (HttpSender.Response response = request.send()) {
                if (!response.isSuccessful()) {
                    throw CommandException.builder("Moderne answered HTTP " + response.getCode() + " to a request to " + url)
                            .suggest("Check the tenant configured with mod config moderne edit")
                            .build();
                }
                JsonNode json = MAPPER.readTree(response.getBodyAsBytes());
                // A GraphQL server can answer with success and still report errors in the body.
                // hasNonNull ignores an "errors" field whose value is null.
                if (json.hasNonNull("errors")) {
                    throw new CommandException("Moderne answered with errors: " + json.get("errors"));
                }
                // Returns the value of the first field of "data". If "data" is missing or empty,
                // next() throws NoSuchElementException, which the catch below wraps in a
                // CommandException.
                return json.path("data").elements().next();
            }
        } catch (IOException | RuntimeException e) {
            // The two CommandExceptions thrown above pass through as they are, so the HTTP message
            // keeps its suggestion and is not wrapped a second time.
            if (e instanceof CommandException) {
                throw (CommandException) e;
            }
            throw new CommandException("Unable to query Moderne at " + url, e);
        }
    }
}
