/*
 * Stand-in for a TeamCity server's REST API. A test queues builds, the program reads them back:
 *   POST /app/rest/buildQueue  {"buildType":{"id":"<id>"},"branchName":"<name>","revisions":{"revision":[{"version":"<sha1>"}]}
 *        [,"status":"SUCCESS|FAILURE|UNKNOWN"[,"statusText":"<text>"]]}
 *        records a build of that build type, branch and revision: queued, or finished when it carries "status"
 *   GET  /app/rest/builds?locator=branch:<name>
 *        {"count":n,"build":[...]}: the builds of that branch (branchName <name> or refs/heads/<name>), newest first,
 *        each with id, buildTypeId, state, branchName, href, webUrl, queuedDate, revisions, and once finished number,
 *        status, statusText, startDate
 * Every request needs the access token as Bearer TOKEN, else 401.
 *
 * Usage: java stubs/TeamCityStub.java PORT TOKEN   (PORT 0 picks a free port; it prints "port N", then one line per
 * request: "METHOD path?query")
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps every recorded build in one shared list, newest first, under a lock, and answers each
 * request from it with hand-built JSON, reading request fields by regular expression instead of a
 * JSON parser.
 */
public class TeamCityStub {

    record Build(int id, String buildType, String branch, String revision, String status, String statusText, String date) {
        String json(String root) {
            final StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"buildTypeId\":" + quote(buildType)
                                                         + ",\"state\":" + quote(status != null ? "finished" : "queued"));
            if (status != null) {
                json.append(",\"number\":").append(quote(String.valueOf(id))).append(",\"status\":").append(quote(status))
                    .append(",\"statusText\":").append(quote(statusText != null ? statusText : status)).append(",\"startDate\":").append(quote(date));
            }
            return json.append(",\"branchName\":").append(quote(branch)).append(",\"href\":").append(quote("/app/rest/builds/id:" + id))
                       .append(",\"webUrl\":").append(quote(root + "viewLog.html?buildId=" + id)).append(",\"queuedDate\":").append(quote(date))
                       .append(",\"revisions\":{\"count\":1,\"revision\":[{\"version\":").append(quote(revision)).append("}]}}").toString();
        }
    }

    private static final List<Build> BUILDS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        final String authorization = "Bearer " + args[1];
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String path = exchange.getRequestURI().getPath();
            final String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
            System.out.flush();
            final String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            synchronized (BUILDS) {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"message\":\"Authentication required\"}");
                }
                else if (exchange.getRequestMethod().equals("POST") && path.equals("/app/rest/buildQueue")) {
                    final String buildType = find("\"buildType\"\\s*:\\s*\\{\\s*\"id\"\\s*:\\s*\"([^\"]*)\"", body);
                    final String branch = find("\"branchName\"\\s*:\\s*\"([^\"]*)\"", body);
                    final String revision = find("\"version\"\\s*:\\s*\"([^\"]*)\"", body);
                    if (buildType == null || branch == null || revision == null) {
                        send(exchange, 400, "{\"message\":\"buildType, branchName and a revision are required\"}");
                        return;
                    }
                    final Build build = new Build(BUILDS.size() + 1, buildType, branch, revision, find("\"status\"\\s*:\\s*\"([^\"]*)\"", body),
                                                  find("\"statusText\"\\s*:\\s*\"([^\"]*)\"", body),
                                                  new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date()));
                    BUILDS.add(0, build);
                    send(exchange, 200, build.json(root));
                }
                else if (exchange.getRequestMethod().equals("GET") && path.equals("/app/rest/builds")) {
                    final String locator = query != null && query.startsWith("locator=") ? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8) : "";
                    // Only the branch dimension of the locator is read; other dimensions such as
                    // buildType or count, and other query parameters such as fields, are ignored
                    // here, whereas TeamCity applies them, and a locator without branch returns
                    // builds of every branch.
                    final String branch = find("(?:^|,)branch:([^,]*)", locator);
                    final List<String> found = new ArrayList<>();
                    for (Build build : BUILDS) {
                        if (branch == null || build.branch().equals(branch) || build.branch().equals("refs/heads/" + branch)) {
                            found.add(build.json(root));
                        }
                    }
                    send(exchange, 200, "{\"count\":" + found.size() + ",\"build\":[" + String.join(",", found) + "]}");
                }
                else {
                    send(exchange, 404, "{\"message\":\"Not found\"}");
                }
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static String find(String pattern, String text) {
        final Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Responses are always JSON in this stub, whatever the Accept header, while TeamCity
        // answers with XML unless the client asks for JSON.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
