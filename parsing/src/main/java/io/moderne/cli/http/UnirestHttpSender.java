/*
 * Adapts the HttpSender interface to Unirest. Each sender owns one UnirestInstance, which follows
 * redirects and skips certificate checks when skipSsl is set. send copies the method, URL,
 * headers, connect timeout and body into a Unirest request and reads the whole response body into
 * memory. Closing the returned Response closes the sender's UnirestInstance.
 */
package io.moderne.cli.http;

import java.io.ByteArrayInputStream;

import kong.unirest.Config;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.openrewrite.ipc.http.HttpSender;

/**
 * Sends requests through Unirest; with skipSsl, certificates are not verified.
 */
public class UnirestHttpSender implements HttpSender {
    private final UnirestInstance unirest;

    public UnirestHttpSender(boolean skipSsl) {
        this.unirest = new UnirestInstance(new Config().verifySsl(!skipSsl).followRedirects(true));
    }

    @Override
    public Response send(Request request) {
        HttpRequestWithBody builder = unirest.request(request.getMethod().name(), request.getUrl().toString())
                .headers(request.getRequestHeaders());
        // a request built without timeouts keeps Unirest's own
        if (request.getConnectTimeout() != null) {
            // The Duration is narrowed to int milliseconds because Unirest takes an int.
            builder = builder.connectTimeout((int) request.getConnectTimeout().toMillis());
        }
        // An empty entity sends the request with no body.
        HttpResponse<byte[]> response = request.getEntity().length > 0 ?
                builder.body(request.getEntity()).asBytes() :
                builder.asBytes();
        // unirest::close is passed as the Response's close action, so closing the response closes
        // this sender's Unirest instance.
        return new Response(response.getStatus(), new ByteArrayInputStream(response.getBody()), unirest::close);
    }
}
