/*
 * Stand-in for a Jenkins server with parameterized jobs that build a branch of a Git repository. A test triggers
 * builds, the program reads them back:
 *   POST /job/<job>/buildWithParameters?BRANCH=<name>&COMMIT=<sha1>[&RESULT=SUCCESS|FAILURE|UNSTABLE|ABORTED]
 *        records the job's next build of that branch and commit, finished with RESULT, else still building;
 *        201 with the queue item's Location
 *   GET  /job/<job>/api/json?tree=builds[...]
 *        the job's builds, newest first, with the fields the tree names (number, url, result, building, timestamp,
 *        description, fullDisplayName, actions[lastBuiltRevision[SHA1, branch[name, SHA1]]])
 * Every request needs Basic USER:TOKEN (the user's API token), else 401.
 *
 * Usage: java stubs/JenkinsStub.java PORT USER TOKEN   (PORT 0 picks a free port; it prints "port N", then one line per
 * request: "METHOD path?query")
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps each job's builds in memory, newest first, under one lock; a POST to buildWithParameters
 * records a build and a GET of api/json returns the builds cut down to the fields named by the
 * tree parameter.
 */
public class JenkinsStub {

    private static final Map<String, List<Map<String, Object>>> JOBS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        final String authorization = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            final String path = exchange.getRequestURI().getPath();
            final String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
            System.out.flush();
            synchronized (JOBS) {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"message\":\"Invalid password/token for user\"}");
                    return;
                }
                final String[] parts = path.split("/", 4);
                if (parts.length != 4 || !parts[1].equals("job")) {
                    send(exchange, 404, "{\"message\":\"Not found\"}");
                    return;
                }
                // Any unknown job name starts an empty job here, where Jenkins answers 404 for a
                // job that does not exist.
                final List<Map<String, Object>> builds = JOBS.computeIfAbsent(parts[2], job -> new ArrayList<>());
                final Map<String, String> parameters = parse(query);
                if (exchange.getRequestMethod().equals("POST") && parts[3].equals("buildWithParameters")
                    && (parameters.get("BRANCH") == null || parameters.get("COMMIT") == null)) {
                    send(exchange, 400, "{\"message\":\"BRANCH and COMMIT are required\"}");
                }
                else if (exchange.getRequestMethod().equals("POST") && parts[3].equals("buildWithParameters")) {
                    // The build is listed at once, finished if RESULT was given, unlike Jenkins,
                    // which first queues the request and gets the result by running the build;
                    // RESULT is read only by this stub.
                    builds.add(0, build(parts[2], builds.size() + 1, parameters, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
                    // The queue item number is this job's build count, so it repeats across jobs,
                    // whereas Jenkins numbers queue items across the server.
                    exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/queue/item/" + builds.size() + "/");
                    send(exchange, 201, "");
                }
                else if (exchange.getRequestMethod().equals("GET") && parts[3].equals("api/json")) {
                    // Without a tree only build numbers come back, whereas Jenkins returns its
                    // default set of job fields.
                    final Map<String, Object> tree = parseTree(parameters.getOrDefault("tree", "builds[number]"), new int[1]);
                    send(exchange, 200, json(project(Map.of("builds", builds), tree)));
                }
                else {
                    send(exchange, 405, "{\"message\":\"Method not allowed\"}");
                }
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static Map<String, Object> build(String job, int number, Map<String, String> parameters, String root) {
        final String result = parameters.get("RESULT");
        final Map<String, Object> revision = new LinkedHashMap<>();
        revision.put("SHA1", parameters.get("COMMIT"));
        revision.put("branch", List.of(Map.of("name", parameters.get("BRANCH"), "SHA1", parameters.get("COMMIT"))));
        final Map<String, Object> build = new LinkedHashMap<>();
        build.put("number", number);
        build.put("url", root + "job/" + job + "/" + number + "/");
        build.put("result", result);
        build.put("building", result == null);
        build.put("timestamp", System.currentTimeMillis());
        build.put("description", null);
        build.put("fullDisplayName", job + " #" + number);
        build.put("actions", List.of(Map.of("parameters", List.of()), Map.of("lastBuiltRevision", revision)));
        return build;
    }

    /** "a,b[c,d[e]]" as names, each with the tree of its sub-fields (null for a plain field). */
    private static Map<String, Object> parseTree(String tree, int[] position) {
        final Map<String, Object> fields = new LinkedHashMap<>();
        final StringBuilder name = new StringBuilder();
        while (position[0] < tree.length()) {
            final char c = tree.charAt(position[0]++);
            if (c == '[') {
                fields.put(name.toString(), parseTree(tree, position));
                name.setLength(0);
            }
            else if (c == ',' || c == ']') {
                if (name.length() > 0) {
                    fields.put(name.toString(), null);
                    name.setLength(0);
                }
                if (c == ']') {
                    return fields;
                }
            }
            else {
                name.append(c);
            }
        }
        if (name.length() > 0) {
            fields.put(name.toString(), null);
        }
        return fields;
    }

    /** The value with only the fields the tree names; a list keeps its items, each projected. */
    @SuppressWarnings("unchecked")
    private static Object project(Object value, Map<String, Object> tree) {
        if (tree == null) {
            return value;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(item -> project(item, tree)).toList();
        }
        final Map<String, Object> object = (Map<String, Object>) value;
        final Map<String, Object> projected = new LinkedHashMap<>();
        tree.forEach((name, sub) -> {
            if (object.containsKey(name)) {
                projected.put(name, project(object.get(name), (Map<String, Object>) sub));
            }
        });
        return projected;
    }

    private static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(",", list.stream().map(JenkinsStub::json).toList()) + "]";
        }
        if (value instanceof Map<?, ?> map) {
            final List<String> members = new ArrayList<>();
            map.forEach((name, member) -> members.add(json(name) + ":" + json(member)));
            return "{" + String.join(",", members) + "}";
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String query) {
        final Map<String, String> parameters = new HashMap<>();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            final int equals = pair.indexOf('=');
            parameters.put(URLDecoder.decode(equals >= 0 ? pair.substring(0, equals) : pair, StandardCharsets.UTF_8),
                           URLDecoder.decode(equals >= 0 ? pair.substring(equals + 1) : "", StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
