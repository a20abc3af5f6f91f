// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps method + path pattern to a handler. A pattern is a path whose segments are literals,
 * "{name}" (one segment, kept in Call.params) or a last "{name*}" (the rest of the path).
 * Routes added as authenticated answer 401 unless the request carries a token the store issued,
 * sent as BaseHttpAgent sends it: "Authorization: bearer <token>".
 */
final class Router {

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean authenticated;
        final Handler handler;

        Route(String method, String pattern, boolean authenticated, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.authenticated = authenticated;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store store;

    Router(Store store) {
        this.store = store;
    }

    /** A route anyone may call. */
    Router open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
        return this;
    }

    /** A route that needs the token of a signed-in user. */
    Router secured(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
        return this;
    }

    Reply dispatch(Call call) throws Exception {
        String[] path = split(call.path);
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!matches(route, path, call)) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(call.method)) {
                continue;
            }
            if (route.authenticated) {
                call.user = store.userForToken(bearer(call.header("Authorization")));
                if (call.user == null) {
                    return Reply.error(401, "Authentication credentials were not provided or are invalid");
                }
            }
            return route.handler.handle(call);
        }
        return pathKnown ? Reply.error(405, "Method " + call.method + " not allowed")
                : Reply.error(404, "Not found: " + call.path);
    }

    private static boolean matches(Route route, String[] path, Call call) {
        call.params.clear();
        String[] pattern = route.segments;
        for (int i = 0; i < pattern.length; i++) {
            String segment = pattern[i];
            if (segment.startsWith("{") && segment.endsWith("*}")) {
                StringBuilder rest = new StringBuilder();
                for (int j = i; j < path.length; j++) {
                    rest.append(j > i ? "/" : "").append(path[j]);
                }
                call.params.put(segment.substring(1, segment.length() - 2), rest.toString());
                return i < path.length;
            }
            if (i >= path.length) {
                return false;
            }
            if (segment.startsWith("{") && segment.endsWith("}")) {
                call.params.put(segment.substring(1, segment.length() - 1), path[i]);
            } else if (!segment.equals(path[i])) {
                return false;
            }
        }
        return pattern.length == path.length;
    }

    private static String bearer(String header) {
        if (header == null) {
            return null;
        }
        String value = header.trim();
        return value.regionMatches(true, 0, "bearer ", 0, 7) ? value.substring(7).trim() : null;
    }

    private static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }
}
