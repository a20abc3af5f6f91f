// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One incoming request as the handlers see it: method, decoded path, path parameters, query,
 * body, and the signed-in user once the router has checked the token.
 */
final class Call {

    final String method;
    final String path;
    final Map<String, String> params = new HashMap<>();
    final Map<String, String> query;
    final byte[] body;
    /** "http://host:port/" as the client reached this server, for links in answers. */
    final String base;
    private final HttpExchange exchange;
    private JsonNode json;
    Store.User user;

    Call(HttpExchange exchange, String fallbackBase) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getPath();
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
        String host = exchange.getRequestHeaders().getFirst("Host");
        this.base = host != null && !host.isEmpty() ? "http://" + host + "/" : fallbackBase;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as JSON; an empty or unreadable body gives a MissingNode, so field reads give
     * missing values instead of throwing.
     */
    JsonNode json() {
        if (json == null) {
            try {
                json = body.length == 0 ? MissingNode.getInstance() : Reply.JSON.readTree(body);
                if (json == null) {
                    json = MissingNode.getInstance();
                }
            } catch (IOException e) {
                json = MissingNode.getInstance();
            }
        }
        return json;
    }

    /** A text field of the JSON body, or null when absent or empty. */
    String text(String field) {
        JsonNode node = json().path(field);
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        String value = node.asText();
        return value.isEmpty() ? null : value;
    }

    /** The body read as an HTML form (application/x-www-form-urlencoded). */
    Map<String, String> form() {
        return parseForm(bodyText());
    }

    long param(String name) {
        return number(params.get(name));
    }

    /**
     * Reads a number from a path; MessageFormat may have grouped its digits ("1,234").
     */
    static long number(String text) {
        if (text == null) {
            throw new NumberFormatException("missing number");
        }
        return Long.parseLong(text.replace(",", "").trim());
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
