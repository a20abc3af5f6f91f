// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;

/**
 * One HTTP answer: status, content type and body bytes.
 */
final class Reply {

    static final ObjectMapper JSON = new ObjectMapper().enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(int status, JsonNode node) {
        try {
            return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply ok(JsonNode node) {
        return json(200, node);
    }

    static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    /**
     * The app's error body (network/ErrorModel): {"status":..,"detail":..,"errors":{field:[msg]}}.
     * fieldAndMessage, when given, is one field name followed by its message.
     */
    static Reply error(int status, String detail, String... fieldAndMessage) {
        ObjectNode node = object();
        node.put("status", status);
        node.put("detail", detail);
        ObjectNode errors = node.putObject("errors");
        for (int i = 0; i + 1 < fieldAndMessage.length; i += 2) {
            errors.putArray(fieldAndMessage[i]).add(fieldAndMessage[i + 1]);
        }
        return json(status, node);
    }

    static ObjectNode object() {
        return JSON.createObjectNode();
    }

    static ArrayNode array() {
        return JSON.createArrayNode();
    }
}
