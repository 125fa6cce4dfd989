/*
 * Stand-in for GitHub and GitHub Enterprise Server, over the bare repositories DIR/<owner>/<name>.git (an owner that is
 * no user is an organization whose members are all users):
 * - GraphQL at /api/graphql and /graphql, parsed and executed by graphql-java: viewer (id, login, topRepositories,
 *   repositories with affiliations, organizations), organization(login), repository(owner, name), node(id) of a User,
 *   Organization or Repository, connections with first, after and pageInfo;
 * - OAuth: GET /login/oauth/authorize (302 to redirect_uri with a one-time code for the first user), POST
 *   /login/oauth/access_token (a gho_ token and a refresh token);
 * - REST: POST authorizations under /api/v3/ and / with Basic login:password;
 * - git over HTTP at /<owner>/<name>.git through `git http-backend`.
 * Every other call needs a token it issued (Basic, "token" or "Bearer"), else 401 {"message":"Bad credentials"}.
 *
 * Usage: java -cp <class path with graphql-java and json-simple> stubs/GitHubStub.java PORT DIR USER[:PASSWORD]...
 * (PORT 0 picks a free port). Prints "port N", then "token <login> <T>" per user, then "METHOD path" per request.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.TypeResolver;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GitHubStub {

    private static final String SCHEMA = """
        type Query { viewer: User! organization(login: String!): Organization repository(owner: String!, name: String!): Repository node(id: ID!): Node }
        interface Node { id: ID! }
        interface RepositoryOwner { id: ID! login: String! }
        type User implements Node & RepositoryOwner {
          id: ID! login: String!
          topRepositories(first: Int, after: String, orderBy: RepositoryOrder!): RepositoryConnection!
          repositories(first: Int, after: String, affiliations: [RepositoryAffiliation]): RepositoryConnection!
          organizations(first: Int, after: String): OrganizationConnection!
        }
        type Organization implements Node & RepositoryOwner {
          id: ID! login: String! repositories(first: Int, after: String): RepositoryConnection!
        }
        type Repository implements Node {
          id: ID! name: String! nameWithOwner: String! owner: RepositoryOwner! url: String! sshUrl: String! updatedAt: String!
        }
        type PageInfo { hasNextPage: Boolean! endCursor: String hasPreviousPage: Boolean! startCursor: String }
        type RepositoryConnection { nodes: [Repository] pageInfo: PageInfo! totalCount: Int! }
        type OrganizationConnection { nodes: [Organization] pageInfo: PageInfo! totalCount: Int! }
        input RepositoryOrder { field: RepositoryOrderField! direction: OrderDirection! }
        enum RepositoryOrderField { CREATED_AT UPDATED_AT PUSHED_AT NAME STARGAZERS }
        enum OrderDirection { ASC DESC }
        enum RepositoryAffiliation { OWNER COLLABORATOR ORGANIZATION_MEMBER }
        """;
    private static final Pattern GIT_PATH = Pattern.compile("/[^/]+/[^/]+\\.git(/.*)?");
    private static final SecureRandom RANDOM = new SecureRandom();

    record Owner(String login, boolean user) {
    }

    record Repo(String owner, String name, Path dir) {
    }

    private static Path root;
    private static String base;
    private static final List<String> users = new ArrayList<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private static GraphQL graphQL;

    public static void main(String[] args) throws IOException {
        root = Path.of(args[1]).toAbsolutePath();
        for (int i = 2; i < args.length; i++) {
            final String[] user = args[i].split(":", 2);
            users.add(user[0]);
            if (user.length > 1) {
                passwords.put(user[0], user[1]);
            }
        }
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA), wiring())).build();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", GitHubStub::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.out.println("port " + server.getAddress().getPort());
        for (String user : users) {
            System.out.println("token " + user + " " + issue("ghp_", user));
        }
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        synchronized (System.out) {
            System.out.println(method + " " + path);
            System.out.flush();
        }
        try {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/login/oauth/authorize")) {
                authorize(exchange);
            } else if (path.equals("/login/oauth/access_token")) {
                accessToken(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("POST") && (path.equals("/api/v3/authorizations") || path.equals("/authorizations"))) {
                authorizations(exchange, body);
            } else {
                final String login = authenticate(exchange);
                if (login == null) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GitHub\"");
                    json(exchange, 401, message("Bad credentials"));
                } else if (path.equals("/api/graphql") || path.equals("/graphql")) {
                    graphql(exchange, body, login);
                } else if (GIT_PATH.matcher(path).matches()) {
                    git(exchange, body, login);
                } else {
                    json(exchange, 404, message("Not Found"));
                }
            }
        } catch (Exception e) {
            json(exchange, 500, message(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private static String issue(String prefix, String login) {
        final String token = prefix + random();
        tokens.put(token, login);
        return token;
    }

    private static String random() {
        final StringBuilder text = new StringBuilder();
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 36; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    /**
     * @return the login of the token the request carries, null without one this stand-in issued
     */
    private static String authenticate(HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        final String[] parts = header.trim().split("\\s+", 2);
        if (parts.length < 2) {
            return null;
        }
        if (parts[0].equalsIgnoreCase("Basic")) {
            final String[] pair = basic(parts[1]);
            return tokens.containsKey(pair[0]) ? tokens.get(pair[0]) : tokens.get(pair[1]);
        }
        return parts[0].equalsIgnoreCase("token") || parts[0].equalsIgnoreCase("Bearer") ? tokens.get(parts[1]) : null;
    }

    private static String[] basic(String encoded) {
        final String text = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        final int colon = text.indexOf(':');
        return colon < 0 ? new String[]{text, ""} : new String[]{text.substring(0, colon), text.substring(colon + 1)};
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        final String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || users.isEmpty()) {
            json(exchange, 400, message("redirect_uri missing"));
            return;
        }
        final String code = random();
        codes.put(code, new String[]{users.get(0), redirectUri, query.getOrDefault("scope", "")});
        final String state = query.get("state");
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                                                      + (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : ""));
        exchange.sendResponseHeaders(302, -1);
    }

    private static void accessToken(HttpExchange exchange, String body) throws IOException {
        final Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(body));
        final String[] grant = params.get("code") != null ? codes.remove(params.get("code")) : null;
        final Map<String, Object> answer = new LinkedHashMap<>();
        if (grant == null) {
            answer.put("error", "bad_verification_code");
            answer.put("error_description", "The code passed is incorrect or expired.");
        } else if (params.get("redirect_uri") != null && !params.get("redirect_uri").equals(grant[1])) {
            answer.put("error", "redirect_uri_mismatch");
            answer.put("error_description", "The redirect_uri MUST match the registered callback URL for this application.");
        } else {
            answer.put("access_token", issue("gho_", grant[0]));
            answer.put("token_type", "bearer");
            answer.put("scope", grant[2]);
            answer.put("refresh_token", issue("ghr_", grant[0]));
        }
        final String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.contains("json")) {
            json(exchange, 200, answer);
        } else {
            final StringBuilder text = new StringBuilder();
            answer.forEach((key, value) -> text.append(text.isEmpty() ? "" : "&").append(key).append('=')
                                                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
            send(exchange, 200, "application/x-www-form-urlencoded; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void authorizations(HttpExchange exchange, byte[] body) throws IOException {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        final String[] pair = header != null && header.startsWith("Basic ") ? basic(header.substring("Basic ".length()).trim()) : null;
        if (pair == null || !passwords.containsKey(pair[0]) || !passwords.get(pair[0]).equals(pair[1])) {
            json(exchange, 401, message("Bad credentials"));
            return;
        }
        final Object request = body.length > 0 ? JSONValue.parse(new String(body, StandardCharsets.UTF_8)) : null;
        final Object scopes = request instanceof JSONObject object && object.get("scopes") != null ? object.get("scopes") : new JSONArray();
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token", issue("ghp_", pair[0]));
        answer.put("scopes", scopes);
        json(exchange, 201, answer);
    }

    private static void graphql(HttpExchange exchange, byte[] body, String login) throws IOException {
        final JSONObject request = (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
        final ExecutionInput input = ExecutionInput.newExecutionInput().query((String) request.get("query")).graphQLContext(Map.of("viewer", login)).build();
        json(exchange, 200, graphQL.execute(input).toSpecification());
    }

    private static void git(HttpExchange exchange, byte[] body, String login) throws IOException, InterruptedException {
        final ProcessBuilder builder = new ProcessBuilder("git", "http-backend");
        final Map<String, String> env = builder.environment();
        env.put("GIT_PROJECT_ROOT", root.toString());
        env.put("GIT_HTTP_EXPORT_ALL", "1");
        env.put("PATH_INFO", exchange.getRequestURI().getPath());
        env.put("QUERY_STRING", exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : "");
        env.put("REQUEST_METHOD", exchange.getRequestMethod());
        env.put("CONTENT_LENGTH", String.valueOf(body.length));
        env.put("REMOTE_USER", login);
        env.put("REMOTE_ADDR", "127.0.0.1");
        final Map<String, String> headers = Map.of("Content-Type", "CONTENT_TYPE", "Content-Encoding", "HTTP_CONTENT_ENCODING", "Git-Protocol", "GIT_PROTOCOL");
        headers.forEach((header, variable) -> {
            if (exchange.getRequestHeaders().getFirst(header) != null) {
                env.put(variable, exchange.getRequestHeaders().getFirst(header));
            }
        });
        final Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread.ofVirtual().start(() -> {
            try (OutputStream in = process.getOutputStream()) {
                in.write(body);
            } catch (IOException ignored) {
                // the backend stopped reading
            }
        });
        final byte[] output = process.getInputStream().readAllBytes();
        process.waitFor();
        int status = 200;
        final InputStream lines = new ByteArrayInputStream(output);
        for (String line = readLine(lines); line != null && !line.isEmpty(); line = readLine(lines)) {
            final int colon = line.indexOf(':');
            final String name = line.substring(0, colon);
            final String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Status")) {
                status = Integer.parseInt(value.split(" ")[0]);
            } else {
                exchange.getResponseHeaders().add(name, value);
            }
        }
        final byte[] content = Arrays.copyOfRange(output, output.length - lines.available(), output.length);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        final Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                final int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                           equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Map<String, Object> message(String text) {
        return Map.of("message", text);
    }

    private static void json(HttpExchange exchange, int status, Map<String, Object> value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", JSONValue.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The data: owners and repositories read from DIR on every query.

    private static List<Owner> organizations() throws IOException {
        try (Stream<Path> owners = Files.list(root)) {
            return owners.filter(Files::isDirectory).map(dir -> dir.getFileName().toString()).filter(name -> !users.contains(name)).sorted()
                         .map(name -> new Owner(name, false)).toList();
        }
    }

    private static List<Repo> repositoriesOf(String owner) throws IOException {
        final Path dir = root.resolve(owner);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> repositories = Files.list(dir)) {
            return repositories.filter(repo -> repo.getFileName().toString().endsWith(".git") && Files.isDirectory(repo))
                               .map(repo -> new Repo(owner, repo.getFileName().toString().replaceFirst("\\.git$", ""), repo))
                               .sorted(Comparator.comparing(Repo::name)).toList();
        }
    }

    private static List<Repo> organizationRepositories() throws IOException {
        final List<Repo> repositories = new ArrayList<>();
        for (Owner organization : organizations()) {
            repositories.addAll(repositoriesOf(organization.login()));
        }
        return repositories;
    }

    private static String id(Object object) {
        final String key = object instanceof Owner owner ? (owner.user() ? "U_" : "O_") + owner.login() : "R_" + ((Repo) object).owner() + "/" + ((Repo) object).name();
        return key.substring(0, 2) + Base64.getUrlEncoder().withoutPadding().encodeToString(key.substring(2).getBytes(StandardCharsets.UTF_8));
    }

    private static Object node(String id) throws IOException {
        final String key = new String(Base64.getUrlDecoder().decode(id.substring(2)), StandardCharsets.UTF_8);
        if (id.startsWith("U_") && users.contains(key)) {
            return new Owner(key, true);
        }
        if (id.startsWith("O_")) {
            return organizations().stream().filter(organization -> organization.login().equals(key)).findFirst().orElse(null);
        }
        final String[] parts = key.split("/", 2);
        return id.startsWith("R_") && parts.length == 2 ? repositoriesOf(parts[0]).stream().filter(repo -> repo.name().equals(parts[1])).findFirst().orElse(null) : null;
    }

    /**
     * A page of {@code items} after the cursor {@code after} (the index of the element before it), {@code first} long.
     */
    private static Map<String, Object> page(List<?> items, DataFetchingEnvironment env) {
        final Integer first = env.getArgument("first");
        final String after = env.getArgument("after");
        final int start = after != null ? Integer.parseInt(new String(Base64.getDecoder().decode(after), StandardCharsets.UTF_8).substring("cursor:".length())) + 1 : 0;
        final int end = Math.min(items.size(), first != null ? start + first : items.size());
        final Map<String, Object> pageInfo = new HashMap<>();
        pageInfo.put("hasNextPage", end < items.size());
        pageInfo.put("hasPreviousPage", start > 0);
        pageInfo.put("startCursor", end > start ? cursor(start) : null);
        pageInfo.put("endCursor", end > start ? cursor(end - 1) : null);
        return Map.of("nodes", items.subList(Math.min(start, end), end), "pageInfo", pageInfo, "totalCount", items.size());
    }

    private static String cursor(int index) {
        return Base64.getEncoder().encodeToString(("cursor:" + index).getBytes(StandardCharsets.UTF_8));
    }

    private static RuntimeWiring wiring() {
        final TypeResolver types = env -> env.getSchema().getObjectType(
            env.getObject() instanceof Owner owner ? (owner.user() ? "User" : "Organization") : "Repository");
        final DataFetcher<Object> id = env -> id(env.getSource());
        final DataFetcher<Object> login = env -> ((Owner) env.getSource()).login();
        return RuntimeWiring.newRuntimeWiring()
            .type("Query", type -> type
                .dataFetcher("viewer", env -> new Owner(env.getGraphQlContext().get("viewer"), true))
                .dataFetcher("organization", env -> {
                    final String name = env.getArgument("login");
                    final Owner organization = organizations().stream().filter(owner -> owner.login().equals(name)).findFirst().orElse(null);
                    return organization != null ? organization : DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env)
                        .message("Could not resolve to an Organization with the login of '%s'.", name).build()).build();
                })
                .dataFetcher("repository", env -> {
                    final String owner = env.getArgument("owner");
                    final String name = env.getArgument("name");
                    final Repo repository = repositoriesOf(owner).stream().filter(repo -> repo.name().equals(name)).findFirst().orElse(null);
                    return repository != null ? repository : DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env)
                        .message("Could not resolve to a Repository with the name '%s/%s'.", owner, name).build()).build();
                })
                .dataFetcher("node", env -> node(env.getArgument("id"))))
            .type("Node", type -> type.typeResolver(types))
            .type("RepositoryOwner", type -> type.typeResolver(types))
            .type("User", type -> type
                .dataFetcher("id", id)
                .dataFetcher("login", login)
                .dataFetcher("topRepositories", env -> {
                    final List<Repo> repositories = new ArrayList<>(repositoriesOf(((Owner) env.getSource()).login()));
                    repositories.addAll(organizationRepositories());
                    final Map<String, Object> order = env.getArgument("orderBy");
                    Comparator<Repo> comparator = "NAME".equals(order.get("field"))
                                                  ? Comparator.comparing(repo -> repo.owner() + "/" + repo.name())
                                                  : Comparator.comparing(GitHubStub::updatedAt);
                    repositories.sort("DESC".equals(order.get("direction")) ? comparator.reversed() : comparator);
                    return page(repositories, env);
                })
                .dataFetcher("repositories", env -> {
                    final List<String> affiliations = env.getArgument("affiliations") != null ? env.getArgument("affiliations") : List.of("OWNER", "COLLABORATOR");
                    final List<Repo> repositories = new ArrayList<>();
                    if (affiliations.contains("OWNER")) {
                        repositories.addAll(repositoriesOf(((Owner) env.getSource()).login()));
                    }
                    if (affiliations.contains("ORGANIZATION_MEMBER")) {
                        repositories.addAll(organizationRepositories());
                    }
                    return page(repositories, env);
                })
                .dataFetcher("organizations", env -> page(organizations(), env)))
            .type("Organization", type -> type
                .dataFetcher("id", id)
                .dataFetcher("login", login)
                .dataFetcher("repositories", env -> page(repositoriesOf(((Owner) env.getSource()).login()), env)))
            .type("Repository", type -> type
                .dataFetcher("id", id)
                .dataFetcher("name", env -> ((Repo) env.getSource()).name())
                .dataFetcher("nameWithOwner", env -> ((Repo) env.getSource()).owner() + "/" + ((Repo) env.getSource()).name())
                .dataFetcher("owner", env -> new Owner(((Repo) env.getSource()).owner(), users.contains(((Repo) env.getSource()).owner())))
                .dataFetcher("url", env -> base + "/" + ((Repo) env.getSource()).owner() + "/" + ((Repo) env.getSource()).name())
                .dataFetcher("sshUrl", env -> "git@localhost:" + ((Repo) env.getSource()).owner() + "/" + ((Repo) env.getSource()).name() + ".git")
                .dataFetcher("updatedAt", env -> updatedAt(env.getSource())))
            .build();
    }

    private static String updatedAt(Repo repo) {
        try {
            return Files.getLastModifiedTime(repo.dir()).toInstant().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
