// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working replacement of the app's backend, written from the app's callers, on the JDK's
 * HTTP server with Jackson for JSON. It keeps its state in memory, starting from seed.json.
 *
 * In a test: {@code ApiServer server = ApiServer.start(0);} (a free loopback port), then point the
 * app at {@code server.baseUrl()} through the system property "evlazo.api.url" before the app's
 * UrlConstants class loads; {@code server.stop()} at the end.
 * As its own process: {@code java -cp <classes and jackson jars> apiserver.ApiServer [port]}
 * (port 8080 by default, the app's default base URL).
 */
public final class ApiServer {

    private static final Pattern CODE = Pattern.compile("code is (\\d+)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Router router;

    private ApiServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
        Views views = new Views(store);
        this.router = new Router(store);
        UserHandlers.register(router, store, views);
        ClassroomHandlers.register(router, store, views);
        ContentHandlers.register(router, store, views);
        BillingHandlers.register(router, store, views);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "apiserver");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the loopback interface; port 0 picks a free port.
     */
    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer apiServer = new ApiServer(http, new Store());
        http.start();
        return apiServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://localhost:<port>/", the value for the app's "evlazo.api.url" setting. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Test-only switch of the billing stand-in: false (the default) answers every payment unpaid;
     * true makes the next post-backs succeed.
     */
    public void setPaid(boolean paid) {
        store.paid = paid;
    }

    /**
     * Everything the server "sent" by SMS or e-mail, oldest first, e.g.
     * "SMS to 9876543210: Your verification code is 123456".
     */
    public List<String> otpLog() {
        return new ArrayList<>(store.outbox);
    }

    /** The code in the newest SMS or e-mail to this phone number or address, or null. */
    public String lastOtp(String phoneOrEmail) {
        List<String> log = otpLog();
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            if (line.contains(" to " + phoneOrEmail + ":")) {
                Matcher matcher = CODE.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    /**
     * What the server kept of join/leave reasons, lecture reports, feedback, app feedback and NPS
     * posts, oldest first, each tagged with "kind" ("feedback", "nps", ...), "userId" and "body".
     */
    public List<com.fasterxml.jackson.databind.JsonNode> feedbackLog() {
        synchronized (store) {
            return new ArrayList<com.fasterxml.jackson.databind.JsonNode>(store.feedback);
        }
    }

    /** The push token the user's device last sent (users/me/device-token), or null. */
    public String deviceToken(String email) {
        synchronized (store) {
            for (Store.User user : store.users.values()) {
                if (user.email.equalsIgnoreCase(email)) {
                    return user.deviceToken;
                }
            }
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange, baseUrl());
            try {
                reply = router.dispatch(call);
            } catch (NumberFormatException e) {
                reply = Reply.error(400, "Invalid number in the request: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error: " + e);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            boolean noBody = "HEAD".equalsIgnoreCase(exchange.getRequestMethod()) || reply.body.length == 0;
            exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port);
        System.out.println("[apiserver] serving the app's API at " + server.baseUrl());
    }
}
