/*
 * Stand-in for GitHub and GitHub Enterprise Server, over the bare repositories DIR/<owner>/<name>.git (an owner that is
 * no user is an organization whose members are all users):
 * - GraphQL at /api/graphql and /graphql, parsed and executed by graphql-java: viewer (id, login, topRepositories,
 *   repositories with affiliations, organizations), organization(login), repository(owner, name) with its parent (the
 *   served repository a bare one was cloned from),
 *   node(id) and nodes(ids) of a User, Organization, Repository, PullRequest or PullRequestReviewComment (an unknown id
 *   is an error of type NOT_FOUND), connections with first, after and pageInfo; search(query, type: ISSUE) of the pull
 *   requests with the qualifiers repo:, is:pr, is:open|closed, involves:, author:, assignee:, review-requested:, base:,
 *   head:; a PullRequest's number, state, people, review states, branches and the check suites of its head commit (its runs); the mutations
 *   addPullRequestReviewComment (path and position checked against `git diff base...head`, inReplyTo for a reply) and
 *   deletePullRequestReviewComment;
 * - pull requests: POST repos/{o}/{r}/pulls {title, head, base} (the token's user its author; 422 for a missing branch)
 *   writes refs/pull/<n>/head and refs/pull/<n>/merge (base and head merged, parents base then head), anew after
 *   each push to the repository; POST
 *   repos/{o}/{r}/issues/{n}/assignees, POST repos/{o}/{r}/pulls/{n}/requested_reviewers, POST repos/{o}/{r}/pulls/{n}/reviews
 *   {event} (none: PENDING, APPROVE, REQUEST_CHANGES, COMMENT), PATCH repos/{o}/{r}/pulls/{n}
 *   {state}, GET repos/{o}/{r}/pulls/{n}/comments, under /api/v3/ and / alike;
 * - Actions: GET repos/{o}/{r}/actions/workflows and .../workflows/{id}/runs?branch=&per_page= (newest first), the runs
 *   posted to POST /_stub/runs {repository, workflow, head_branch, event, status, conclusion} (head_sha the branch's
 *   tip), the stand-in's part for GitHub's runners;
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
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
        type Query {
          viewer: User! organization(login: String!): Organization repository(owner: String!, name: String!): Repository node(id: ID!): Node
          nodes(ids: [ID!]!): [Node]! search(query: String!, type: SearchType!, first: Int, after: String): SearchResultItemConnection!
        }
        type Mutation {
          addPullRequestReviewComment(input: AddPullRequestReviewCommentInput!): AddPullRequestReviewCommentPayload
          deletePullRequestReviewComment(input: DeletePullRequestReviewCommentInput!): DeletePullRequestReviewCommentPayload
        }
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
          id: ID! name: String! nameWithOwner: String! owner: RepositoryOwner! url: String! sshUrl: String! updatedAt: String! parent: Repository
        }
        type PullRequest implements Node {
          id: ID! number: Int! title: String! state: PullRequestState! createdAt: String! author: User
          assignees(first: Int): UserConnection! reviewRequests(first: Int): ReviewRequestConnection! reviews(first: Int): PullRequestReviewConnection!
          baseRepository: Repository headRepository: Repository baseRefName: String! headRefName: String! baseRefOid: String! headRefOid: String!
          commits(last: Int): PullRequestCommitConnection!
        }
        type PullRequestReviewComment implements Node { id: ID! body: String! path: String! position: Int createdAt: String! }
        enum SearchType { ISSUE REPOSITORY USER }
        enum PullRequestState { OPEN CLOSED MERGED }
        union SearchResultItem = PullRequest
        union RequestedReviewer = User
        type SearchResultItemConnection { nodes: [SearchResultItem] pageInfo: PageInfo! issueCount: Int! }
        type UserConnection { nodes: [User] }
        type ReviewRequestConnection { nodes: [ReviewRequest] }
        type ReviewRequest { requestedReviewer: RequestedReviewer }
        type PullRequestReviewConnection { nodes: [PullRequestReview] }
        type PullRequestReview { state: PullRequestReviewState! }
        enum PullRequestReviewState { PENDING COMMENTED APPROVED CHANGES_REQUESTED DISMISSED }
        type PullRequestCommitConnection { nodes: [PullRequestCommit] }
        type PullRequestCommit { commit: Commit! }
        type Commit { oid: String! checkSuites(first: Int): CheckSuiteConnection }
        type CheckSuiteConnection { nodes: [CheckSuite] }
        type CheckSuite { status: String! conclusion: String }
        input AddPullRequestReviewCommentInput { pullRequestId: ID! commitOID: String path: String position: Int body: String! inReplyTo: ID }
        type AddPullRequestReviewCommentPayload { comment: PullRequestReviewComment clientMutationId: String }
        input DeletePullRequestReviewCommentInput { id: ID! }
        type DeletePullRequestReviewCommentPayload { clientMutationId: String }
        type PageInfo { hasNextPage: Boolean! endCursor: String hasPreviousPage: Boolean! startCursor: String }
        type RepositoryConnection { nodes: [Repository] pageInfo: PageInfo! totalCount: Int! }
        type OrganizationConnection { nodes: [Organization] pageInfo: PageInfo! totalCount: Int! }
        input RepositoryOrder { field: RepositoryOrderField! direction: OrderDirection! }
        enum RepositoryOrderField { CREATED_AT UPDATED_AT PUSHED_AT NAME STARGAZERS }
        enum OrderDirection { ASC DESC }
        enum RepositoryAffiliation { OWNER COLLABORATOR ORGANIZATION_MEMBER }
        """;
    private static final Pattern GIT_PATH = Pattern.compile("/[^/]+/[^/]+\\.git(/.*)?");
    private static final Pattern REPOS_PATH = Pattern.compile("/repos/([^/]+)/([^/]+)/(.+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    record Owner(String login, boolean user) {
    }

    record Repo(String owner, String name, Path dir) {
    }

    static final class Pull {
        final String repository;
        final int number;
        final String title;
        final String author;
        final String base;
        final String head;
        final String createdAt;
        final Set<String> assignees = new LinkedHashSet<>();
        final Set<String> reviewers = new LinkedHashSet<>();
        final List<String> reviews = new CopyOnWriteArrayList<>();
        volatile boolean open = true;

        Pull(String repository, int number, String title, String author, String base, String head, String createdAt) {
            this.repository = repository;
            this.number = number;
            this.title = title;
            this.author = author;
            this.base = base;
            this.head = head;
            this.createdAt = createdAt;
        }
    }

    record Comment(String id, long databaseId, Pull pull, String author, String path, Integer position, String body, Long inReplyTo, String createdAt) {
    }

    record Run(long id, String repository, String workflow, long number, String branch, String sha, String event, String status, String conclusion, String updatedAt) {
    }

    private static Path root;
    private static String base;
    private static final List<String> users = new ArrayList<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private static GraphQL graphQL;
    private static final List<Pull> pulls = new CopyOnWriteArrayList<>();
    private static final List<Comment> comments = new CopyOnWriteArrayList<>();
    private static final List<Run> runs = new CopyOnWriteArrayList<>();
    /**
     * The workflows runs were posted for, "owner/name workflow"; a workflow's id is its index plus one.
     */
    private static final List<String> workflows = new CopyOnWriteArrayList<>();
    private static Instant lastTime = Instant.EPOCH;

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
                } else if (REPOS_PATH.matcher(path.replaceFirst("^/api/v3/", "/")).matches() || path.replaceFirst("^/api/v3/", "/").equals("/_stub/runs")) {
                    rest(exchange, method, path.replaceFirst("^/api/v3/", "/"), body, login);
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
        // This stub issues the code at once for the first user, with no sign-in or consent page,
        // and does not check client_id or match redirect_uri against a registered callback, unlike
        // GitHub, which does both before it redirects.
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
        // This stub does not check client_id or client_secret; GitHub requires both to exchange a
        // code for a token.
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
        // The request's "variables" and "operationName" are not passed on to graphql-java in this
        // stub, so a query that declares $variables gets no values for them, unlike GitHub, which
        // applies the variables sent beside the query.
        final ExecutionInput input = ExecutionInput.newExecutionInput().query((String) request.get("query")).graphQLContext(Map.of("viewer", login)).build();
        final Map<String, Object> answer = new LinkedHashMap<>(graphQL.execute(input).toSpecification());
        if (answer.get("errors") instanceof List<?> errors) {
            // GitHub gives an error's type beside its message
            answer.put("errors", errors.stream().map(error -> {
                final Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) error);
                if (copy.get("extensions") instanceof Map<?, ?> extensions && extensions.get("type") != null) {
                    copy.put("type", extensions.get("type"));
                }
                return copy;
            }).toList());
        }
        json(exchange, 200, answer);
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
        final String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (path[path.length - 1].equals("git-receive-pack")) {
            for (Pull pull : pulls) {
                if (pull.open && pull.repository.equals(path[0] + "/" + path[1].replaceFirst("\\.git$", ""))) {
                    writeRefs(repo(path[0], path[1].replaceFirst("\\.git$", "")), pull);
                }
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

    // Pull requests, their comments and Actions runs, kept as they are posted.

    private static void rest(HttpExchange exchange, String method, String path, byte[] body, String login) throws IOException, InterruptedException {
        final JSONObject request = body.length > 0 ? (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (path.equals("/_stub/runs")) {
            final String[] name = String.valueOf(request.get("repository")).split("/", 2);
            final Repo repo = name.length == 2 ? repo(name[0], name[1]) : null;
            final String sha = repo != null ? revParse(repo, "refs/heads/" + request.get("head_branch")) : null;
            if (sha == null) {
                json(exchange, 422, message("Validation Failed"));
                return;
            }
            final String key = request.get("repository") + " " + request.get("workflow");
            synchronized (runs) {
                if (!workflows.contains(key)) {
                    workflows.add(key);
                }
                final Run run = new Run(runs.size() + 1, (String) request.get("repository"), (String) request.get("workflow"),
                                        runs.stream().filter(other -> (other.repository() + " " + other.workflow()).equals(key)).count() + 1,
                                        (String) request.get("head_branch"), sha, (String) request.get("event"), (String) request.get("status"),
                                        (String) request.get("conclusion"), now());
                runs.add(run);
                json(exchange, 201, runJson(run));
            }
            return;
        }
        final Matcher matcher = REPOS_PATH.matcher(path);
        matcher.matches();
        final Repo repo = repo(matcher.group(1), matcher.group(2));
        final String repository = matcher.group(1) + "/" + matcher.group(2);
        final String[] rest = matcher.group(3).split("/");
        final Pull pull = rest.length > 1 && rest[1].matches("\\d+") ? pulls.stream().filter(candidate -> candidate.repository.equals(repository)
                                                                                              && candidate.number == Integer.parseInt(rest[1])).findFirst().orElse(null) : null;
        if (repo == null) {
            json(exchange, 404, message("Not Found"));
        } else if (method.equals("POST") && rest.length == 1 && rest[0].equals("pulls")) {
            createPull(exchange, repo, request, login);
        } else if (pull != null && method.equals("POST") && rest.length == 3 && rest[0].equals("issues") && rest[2].equals("assignees")) {
            pull.assignees.addAll((List<String>) request.get("assignees"));
            json(exchange, 201, pullJson(pull));
        } else if (pull != null && method.equals("POST") && rest.length == 3 && rest[0].equals("pulls") && rest[2].equals("requested_reviewers")) {
            pull.reviewers.addAll((List<String>) request.get("reviewers"));
            json(exchange, 201, pullJson(pull));
        } else if (pull != null && method.equals("POST") && rest.length == 3 && rest[0].equals("pulls") && rest[2].equals("reviews")) {
            final String event = (String) request.get("event");
            pull.reviews.add(event == null ? "PENDING" : event.equals("APPROVE") ? "APPROVED" : event.equals("REQUEST_CHANGES") ? "CHANGES_REQUESTED" : "COMMENTED");
            json(exchange, 200, Map.of("state", pull.reviews.getLast()));
        } else if (pull != null && method.equals("PATCH") && rest.length == 2 && rest[0].equals("pulls")) {
            // Any request body whose state is not "closed", including one with no state at all,
            // reopens the pull request here, and title and body are never changed; GitHub leaves
            // the state as it was when the field is absent.
            pull.open = !"closed".equals(request.get("state"));
            json(exchange, 200, pullJson(pull));
        } else if (pull != null && method.equals("GET") && rest.length == 3 && rest[0].equals("pulls") && rest[2].equals("comments")) {
            final JSONArray list = new JSONArray();
            // Every comment of the pull request comes back in one response and per_page and page
            // are ignored, unlike GitHub, which pages this list at 30 by default.
            comments.stream().filter(comment -> comment.pull() == pull).forEach(comment -> {
                final JSONObject object = new JSONObject();
                object.put("id", comment.databaseId());
                object.put("node_id", comment.id());
                object.put("path", comment.path());
                object.put("position", comment.position());
                object.put("body", comment.body());
                object.put("in_reply_to_id", comment.inReplyTo());
                object.put("user", Map.of("login", comment.author()));
                object.put("created_at", comment.createdAt());
                list.add(object);
            });
            send(exchange, 200, "application/json; charset=utf-8", list.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && String.join("/", rest).equals("actions/workflows")) {
            final JSONArray list = new JSONArray();
            // Only workflows that had a run posted through /_stub/runs are listed, and their ids
            // are positions in one list shared by all repositories; GitHub lists the workflow
            // files of the repository.
            for (int i = 0; i < workflows.size(); i++) {
                if (workflows.get(i).startsWith(repository + " ")) {
                    list.add(new JSONObject(Map.of("id", (long) i + 1, "name", workflows.get(i).substring(repository.length() + 1), "state", "active")));
                }
            }
            json(exchange, 200, Map.of("total_count", list.size(), "workflows", list));
        } else if (method.equals("GET") && rest.length == 4 && String.join("/", rest).matches("actions/workflows/\\d+/runs")
                   && Integer.parseInt(rest[2]) <= workflows.size() && workflows.get(Integer.parseInt(rest[2]) - 1).startsWith(repository + " ")) {
            final String workflow = workflows.get(Integer.parseInt(rest[2]) - 1).substring(repository.length() + 1);
            final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            final JSONArray list = new JSONArray();
            runs.reversed().stream().filter(run -> run.repository().equals(repository) && run.workflow().equals(workflow))
                .filter(run -> query.get("branch") == null || query.get("branch").equals(run.branch()))
                .limit(Integer.parseInt(query.getOrDefault("per_page", "30"))).forEach(run -> list.add(runJson(run)));
            // total_count here is the number of runs in this response after the limit, whereas
            // GitHub reports the count of all matching runs.
            json(exchange, 200, Map.of("total_count", list.size(), "workflow_runs", list));
        } else {
            json(exchange, 404, message("Not Found"));
        }
    }

    /**
     * Opens a pull request: refs/pull/N/head is the head branch's tip, refs/pull/N/merge its merge into the base.
     */
    private static void createPull(HttpExchange exchange, Repo repo, JSONObject request, String login) throws IOException, InterruptedException {
        final String base = (String) request.get("base");
        final String head = (String) request.get("head");
        final String baseSha = revParse(repo, "refs/heads/" + base);
        // The head is looked up only as a branch of this repository, so the "owner:branch" form
        // GitHub accepts for head gives 422 here.
        final String headSha = revParse(repo, "refs/heads/" + head);
        if (baseSha == null || headSha == null || request.get("title") == null) {
            json(exchange, 422, message("Validation Failed"));
            return;
        }
        final Pull pull;
        synchronized (pulls) {
            final String repository = repo.owner() + "/" + repo.name();
            // The number counts only this repository's pull requests, while GitHub numbers a
            // repository's issues and pull requests from one shared sequence.
            pull = new Pull(repository, (int) pulls.stream().filter(other -> other.repository.equals(repository)).count() + 1, (String) request.get("title"),
                            login, base, head, now());
            writeRefs(repo, pull);
            pulls.add(pull);
        }
        json(exchange, 201, pullJson(pull));
    }

    /**
     * Points refs/pull/N/head at the head branch's tip and refs/pull/N/merge at base and head merged, as GitHub does
     * when a pull request is opened and when its branches are pushed.
     */
    private static void writeRefs(Repo repo, Pull pull) throws IOException, InterruptedException {
        final String baseSha = revParse(repo, "refs/heads/" + pull.base);
        final String headSha = revParse(repo, "refs/heads/" + pull.head);
        // When the branches conflict, merge-tree exits 1 and this stub still commits its
        // conflicted tree as refs/pull/N/merge, whereas GitHub does not give a merge ref to a pull
        // request that does not merge cleanly.
        final String tree = git(repo, "merge-tree", "--write-tree", baseSha, headSha).split("\n")[0];
        final String merge = git(repo, "commit-tree", tree, "-p", baseSha, "-p", headSha, "-m", "Merge " + pull.head + " into " + pull.base);
        git(repo, "update-ref", "refs/pull/" + pull.number + "/head", headSha);
        git(repo, "update-ref", "refs/pull/" + pull.number + "/merge", merge);
    }

    private static Map<String, Object> pullJson(Pull pull) {
        final Map<String, Object> object = new LinkedHashMap<>();
        object.put("id", (long) pull.number);
        object.put("node_id", id(pull));
        object.put("number", pull.number);
        object.put("state", pull.open ? "open" : "closed");
        object.put("title", pull.title);
        object.put("user", Map.of("login", pull.author));
        object.put("assignees", pull.assignees.stream().map(login -> Map.of("login", login)).toList());
        object.put("requested_reviewers", pull.reviewers.stream().map(login -> Map.of("login", login)).toList());
        object.put("base", Map.of("ref", pull.base));
        object.put("head", Map.of("ref", pull.head));
        object.put("created_at", pull.createdAt);
        return object;
    }

    private static Map<String, Object> runJson(Run run) {
        final Map<String, Object> object = new LinkedHashMap<>();
        object.put("id", run.id());
        object.put("run_number", run.number());
        object.put("name", run.workflow());
        object.put("head_branch", run.branch());
        object.put("head_sha", run.sha());
        object.put("status", run.status());
        object.put("conclusion", run.conclusion());
        object.put("event", run.event());
        object.put("updated_at", run.updatedAt());
        object.put("html_url", base + "/" + run.repository() + "/actions/runs/" + run.id());
        return object;
    }

    /**
     * @return the time, later than every time this gave before
     */
    private static synchronized String now() {
        final Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastTime = now.isAfter(lastTime) ? now : lastTime.plusMillis(1);
        return lastTime.toString();
    }

    /**
     * Runs git in the bare repository; merge-tree's conflicts are a result too.
     */
    private static String git(Repo repo, String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of("git", "--git-dir=" + repo.dir()));
        command.addAll(List.of(args));
        final ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().putAll(Map.of("GIT_AUTHOR_NAME", "GitHub", "GIT_AUTHOR_EMAIL", "noreply@github.com", "GIT_COMMITTER_NAME", "GitHub",
                                            "GIT_COMMITTER_EMAIL", "noreply@github.com"));
        final Process process = builder.start();
        process.getOutputStream().close();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        final int status = process.waitFor();
        if (status != 0 && !(status == 1 && args[0].equals("merge-tree"))) {
            throw new IOException("git " + String.join(" ", args) + " failed: " + status);
        }
        return output;
    }

    /**
     * @return the commit of the ref, null if there is none
     */
    private static String revParse(Repo repo, String ref) throws IOException, InterruptedException {
        try {
            return git(repo, "rev-parse", "--verify", "--quiet", ref + "^{commit}");
        } catch (IOException e) {
            return null;
        }
    }

    private static String tip(Pull pull, boolean head) {
        try {
            final String[] name = pull.repository.split("/");
            return revParse(repo(name[0], name[1]), head ? "refs/pull/" + pull.number + "/head" : "refs/heads/" + pull.base);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean matches(Pull pull, String query) {
        for (String term : query.trim().split("\\s+")) {
            final int colon = term.indexOf(':');
            final String key = colon < 0 ? "" : term.substring(0, colon);
            final String value = term.substring(colon + 1);
            final boolean match = switch (key) {
                case "repo" -> pull.repository.equalsIgnoreCase(value);
                case "is" -> value.equals("pr") || value.equals(pull.open ? "open" : "closed");
                case "involves" -> pull.author.equals(value) || pull.assignees.contains(value) || pull.reviewers.contains(value)
                                   || comments.stream().anyMatch(comment -> comment.pull() == pull && comment.author().equals(value));
                case "author" -> pull.author.equals(value);
                case "assignee" -> pull.assignees.contains(value);
                case "review-requested" -> pull.reviewers.contains(value);
                case "base" -> pull.base.equals(value);
                case "head" -> pull.head.equals(value);
                default -> pull.title.toLowerCase().contains(term.toLowerCase());
            };
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static Object comment(DataFetchingEnvironment env) throws IOException, InterruptedException {
        final Map<String, Object> input = env.getArgument("input");
        final Object pull = node((String) input.get("pullRequestId"));
        final Comment parent = input.get("inReplyTo") != null && node((String) input.get("inReplyTo")) instanceof Comment comment ? comment : null;
        if (!(pull instanceof Pull pullRequest) || input.get("inReplyTo") != null && parent == null) {
            return notFound(env, "Could not resolve to a node with the global id of '" + (pull == null ? input.get("pullRequestId") : input.get("inReplyTo")) + "'.");
        }
        // commitOID is ignored; the position is checked against the diff of the current branch
        // tips, not of the commit the client named.
        final String path = parent != null ? parent.path() : (String) input.get("path");
        final Integer position = parent != null ? parent.position() : (Integer) input.get("position");
        if (parent == null && (path == null || position == null || !commentable(pullRequest, path, position))) {
            return DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env).message("Pull request review thread position is invalid").build()).build();
        }
        synchronized (comments) {
            final long number = comments.stream().mapToLong(Comment::databaseId).max().orElse(0) + 1;
            final Comment comment = new Comment("PRRC_" + Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(number).getBytes(StandardCharsets.UTF_8)),
                                                number, pullRequest, env.getGraphQlContext().get("viewer"), path, position, (String) input.get("body"),
                                                parent != null ? parent.databaseId() : null, now());
            comments.add(comment);
            return Map.of("comment", comment);
        }
    }

    /**
     * @return whether the position is a line of the file's diff between the base and the head, counted from the
     * line after its first hunk header
     */
    private static boolean commentable(Pull pull, String path, int position) throws IOException, InterruptedException {
        final String[] name = pull.repository.split("/");
        final List<String> lines = List.of(git(repo(name[0], name[1]), "diff", tip(pull, false) + "..." + tip(pull, true), "--", path).split("\n"));
        int first = 0;
        while (first < lines.size() && !lines.get(first).startsWith("@@")) {
            first++;
        }
        return position >= 1 && first + position < lines.size() && !lines.get(first + position).startsWith("@@");
    }

    private static DataFetcherResult<Object> notFound(DataFetchingEnvironment env, String message) {
        return DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env).message(message).extensions(Map.of("type", "NOT_FOUND")).build()).build();
    }

    private static Repo repo(String owner, String name) throws IOException {
        return repositoriesOf(owner).stream().filter(repo -> repo.name().equals(name)).findFirst().orElse(null);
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
        if (object instanceof Comment comment) {
            return comment.id();
        }
        final String key = object instanceof Owner owner ? (owner.user() ? "U_" : "O_") + owner.login()
                           : object instanceof Pull pull ? "PR_" + pull.repository + "#" + pull.number : "R_" + ((Repo) object).owner() + "/" + ((Repo) object).name();
        return key.substring(0, key.indexOf('_') + 1) + Base64.getUrlEncoder().withoutPadding().encodeToString(key.substring(2).getBytes(StandardCharsets.UTF_8));
    }

    private static Object node(String id) throws IOException {
        if (id.startsWith("PRRC_") || id.startsWith("PR_")) {
            return Stream.concat(comments.stream(), pulls.stream()).filter(node -> id(node).equals(id)).findFirst().orElse(null);
        }
        if (id.length() < 2 || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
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
        // Without first this stub returns the whole list, and first is not capped; GitHub rejects
        // a connection queried without first or last and caps them at 100.
        final int end = Math.min(items.size(), first != null ? start + first : items.size());
        final Map<String, Object> pageInfo = new HashMap<>();
        pageInfo.put("hasNextPage", end < items.size());
        pageInfo.put("hasPreviousPage", start > 0);
        pageInfo.put("startCursor", end > start ? cursor(start) : null);
        pageInfo.put("endCursor", end > start ? cursor(end - 1) : null);
        return Map.of("nodes", items.subList(Math.min(start, end), end), "pageInfo", pageInfo, "totalCount", items.size(), "issueCount", items.size());
    }

    private static String cursor(int index) {
        return Base64.getEncoder().encodeToString(("cursor:" + index).getBytes(StandardCharsets.UTF_8));
    }

    private static RuntimeWiring wiring() {
        final TypeResolver types = env -> env.getSchema().getObjectType(
            env.getObject() instanceof Owner owner ? (owner.user() ? "User" : "Organization")
            : env.getObject() instanceof Pull ? "PullRequest" : env.getObject() instanceof Comment ? "PullRequestReviewComment" : "Repository");
        final DataFetcher<Object> id = env -> id(env.getSource());
        final DataFetcher<Object> login = env -> ((Owner) env.getSource()).login();
        return RuntimeWiring.newRuntimeWiring()
            .type("Query", type -> type
                .dataFetcher("viewer", env -> new Owner(env.getGraphQlContext().get("viewer"), true))
                .dataFetcher("organization", env -> {
                    final String name = env.getArgument("login");
                    final Owner organization = organizations().stream().filter(owner -> owner.login().equals(name)).findFirst().orElse(null);
                    // The error carries no type here, while GitHub marks an unknown organization
                    // with type NOT_FOUND.
                    return organization != null ? organization : DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env)
                        .message("Could not resolve to an Organization with the login of '%s'.", name).build()).build();
                })
                .dataFetcher("repository", env -> {
                    final String owner = env.getArgument("owner");
                    final String name = env.getArgument("name");
                    final Repo repository = repo(owner, name);
                    // As with organization, no NOT_FOUND type is set on this error, unlike GitHub.
                    return repository != null ? repository : DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env)
                        .message("Could not resolve to a Repository with the name '%s/%s'.", owner, name).build()).build();
                })
                .dataFetcher("node", env -> {
                    final Object node = node(env.getArgument("id"));
                    return node != null ? node : notFound(env, "Could not resolve to a node with the global id of '" + env.getArgument("id") + "'.");
                })
                .dataFetcher("nodes", env -> {
                    final List<Object> nodes = new ArrayList<>();
                    for (String nodeId : env.<List<String>>getArgument("ids")) {
                        nodes.add(node(nodeId));
                    }
                    return nodes.contains(null) ? DataFetcherResult.newResult().data(nodes).error(GraphqlErrorBuilder.newError(env)
                        .message("Could not resolve to a node with the global id of '" + env.<List<String>>getArgument("ids").get(nodes.indexOf(null)) + "'.")
                        .extensions(Map.of("type", "NOT_FOUND")).build()).build() : nodes;
                })
                .dataFetcher("search", env -> page(pulls.stream().filter(pull -> matches(pull, env.getArgument("query")))
                                                       .sorted(Comparator.comparing((Pull pull) -> pull.createdAt).reversed()).toList(), env)))
            .type("Mutation", type -> type
                .dataFetcher("addPullRequestReviewComment", GitHubStub::comment)
                .dataFetcher("deletePullRequestReviewComment", env -> {
                    final Object comment = node((String) env.<Map<String, Object>>getArgument("input").get("id"));
                    return comment instanceof Comment && comments.remove(comment) ? new HashMap<>()
                           : notFound(env, "Could not resolve to a node with the global id of '" + env.<Map<String, Object>>getArgument("input").get("id") + "'.");
                }))
            .type("PullRequest", type -> type
                .dataFetcher("id", id)
                .dataFetcher("number", env -> ((Pull) env.getSource()).number)
                .dataFetcher("title", env -> ((Pull) env.getSource()).title)
                .dataFetcher("state", env -> ((Pull) env.getSource()).open ? "OPEN" : "CLOSED")
                .dataFetcher("createdAt", env -> ((Pull) env.getSource()).createdAt)
                .dataFetcher("author", env -> new Owner(((Pull) env.getSource()).author, true))
                .dataFetcher("assignees", env -> Map.of("nodes", ((Pull) env.getSource()).assignees.stream().map(user -> new Owner(user, true)).toList()))
                .dataFetcher("reviewRequests", env -> Map.of("nodes", ((Pull) env.getSource()).reviewers.stream()
                                                                          .map(user -> Map.of("requestedReviewer", new Owner(user, true))).toList()))
                .dataFetcher("reviews", env -> Map.of("nodes", ((Pull) env.getSource()).reviews.stream().map(state -> Map.of("state", state)).toList()))
                .dataFetcher("baseRepository", env -> repo(((Pull) env.getSource()).repository.split("/")[0], ((Pull) env.getSource()).repository.split("/")[1]))
                .dataFetcher("headRepository", env -> repo(((Pull) env.getSource()).repository.split("/")[0], ((Pull) env.getSource()).repository.split("/")[1]))
                .dataFetcher("baseRefName", env -> ((Pull) env.getSource()).base)
                .dataFetcher("headRefName", env -> ((Pull) env.getSource()).head)
                .dataFetcher("baseRefOid", env -> tip(env.getSource(), false))
                .dataFetcher("headRefOid", env -> tip(env.getSource(), true))
                .dataFetcher("commits", env -> {
                    final Pull pull = env.getSource();
                    final String sha = tip(pull, true);
                    final List<Map<String, Object>> suites = runs.stream().filter(run -> run.repository().equals(pull.repository) && run.sha().equals(sha)).map(run -> {
                        final Map<String, Object> suite = new HashMap<>();
                        suite.put("status", run.status().toUpperCase());
                        suite.put("conclusion", run.conclusion() != null ? run.conclusion().toUpperCase() : null);
                        return suite;
                    }).toList();
                    return Map.of("nodes", List.of(Map.of("commit", Map.of("oid", sha, "checkSuites", Map.of("nodes", suites)))));
                }))
            .type("SearchResultItem", type -> type.typeResolver(types))
            .type("RequestedReviewer", type -> type.typeResolver(types))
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
                .dataFetcher("updatedAt", env -> updatedAt(env.getSource()))
                .dataFetcher("parent", env -> parent(env.getSource())))
            .build();
    }

    private static Repo parent(Repo repo) throws IOException, InterruptedException {
        final Path origin = Path.of(git(repo, "config", "--default", "", "remote.origin.url"));
        return origin.startsWith(root) ? repo(origin.getParent().getFileName().toString(), origin.getFileName().toString().replaceFirst("\\.git$", "")) : null;
    }

    private static String updatedAt(Repo repo) {
        try {
            return Files.getLastModifiedTime(repo.dir()).toInstant().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
