/*
 * Sends licence actions to the licence server as JSON POST requests and turns each HTTP answer
 * into a Response record. post builds the URL from the configured server URL, serialises the body
 * map with the shared ObjectMapper and waits at most 15 seconds for a reply. It then reads status,
 * message and token from the reply body. Only a failure to reach the server is thrown, as
 * IOException. Any HTTP status, including 4xx and 5xx, comes back as a Response with ok false, so
 * callers can still read the server's error code.
 */
package com.brarilio.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Client HTTP del server licenze: POST JSON a {@code {license.server-url}/{action}}. */
@Component
public class LicenseServerClient {

    /**
     * The same 15 seconds bounds both opening the connection and waiting for the whole response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private final LicenseProperties properties;
    private final ObjectMapper objectMapper;
    /**
     * Built once and reused for every request this bean sends.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public LicenseServerClient(LicenseProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /** Risposta del server: ok per HTTP 2xx; status, message e token dal JSON. */
    public record Response(boolean ok, String status, String message, String token, int httpStatus) {
    }

    /**
     * Throws IOException when the server cannot be reached; any HTTP answer is a Response, and a
     * body that is not JSON leaves status, message and token null.
     */
    public Response post(String action, Map<String, String> body) throws IOException {
        String base = properties.getServerUrl().replaceAll("/+$", "");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/" + action))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to the caller, and the
            // InterruptedIOException lets it be handled like any other IOException from this
            // method.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Richiesta al server licenze interrotta");
        }
        JsonNode json;
        try {
            json = objectMapper.readTree(response.body());
        } catch (JsonProcessingException e) {
            // A body that is not JSON, such as an HTML error page, becomes a MissingNode, whose
            // path lookups find nothing, so all three text fields end up null instead of failing
            // the call.
            json = MissingNode.getInstance();
        }
        int status = response.statusCode();
        // Integer division maps 200 to 299 onto 2: 204 / 100 = 2 is ok, while 404 / 100 = 4 is
        // not.
        return new Response(status / 100 == 2, text(json, "status"), text(json, "message"),
                text(json, "token"), status);
    }

    /**
     * Returns the field only when it is a JSON string; a number, object, JSON null or absent field
     * gives null, so {"status":3} yields a null status.
     */
    private static String text(JsonNode json, String field) {
        JsonNode value = json.path(field);
        return value.isTextual() ? value.asText() : null;
    }
}
