package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GraphQL query engine (QueryBuilder, Query, QueryNode, the page merges) against stubs/GitHubStub.java, its text
 * posted as GitHubConnection will post it.
 */
class GitHubQueryTest {

  @TempDir
  static Path dir;

  private static Process stub;
  private static String url;
  private static String token;
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startStub() throws Exception {
    for (String repo : List.of("alice/a1", "alice/a2", "alice/a3", "acme/l1", "acme/l2", "acme/l3", "beta/b1", "gamma/g1", "gamma/g2")) {
      GitTestSupport.git(Files.createDirectories(dir), "init", "-q", "--bare", repo + ".git");
    }
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                              "stubs/GitHubStub.java", "0", dir.toString(), "alice", "bob").redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    for (String line = reader.readLine(); token == null; line = reader.readLine()) {
      if (line.startsWith("port ")) {
        url = "http://localhost:" + line.substring("port ".length()) + "/api/graphql";
      } else if (line.startsWith("token alice ")) {
        token = line.substring("token alice ".length());
      }
    }
    final Thread thread = new Thread(() -> reader.lines().forEach(requests::add));
    thread.setDaemon(true);
    thread.start();
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  private static JSONObject post(JSONObject request) throws IOException {
    final HttpResponse<String> response;
    try {
      response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(url)).header("Authorization", "bearer " + token).POST(HttpRequest.BodyPublishers.ofString(request.toJSONString())).build(),
        HttpResponse.BodyHandlers.ofString());
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    assertEquals(200, response.statusCode(), response.body());
    return (JSONObject) JSONValue.parse(response.body());
  }

  @Test
  void withPagesOfTwoTheViewersAndTheOrganizationsRepositoriesAreEachListedOnce() {
    final Map<String, List<String>> found = Map.of("top", new ArrayList<>(), "own", new ArrayList<>(), "organization", new ArrayList<>());
    final Query query = QueryBuilder.root("query")
      .addObject("viewer")
      .handleWith(node -> {
        node.getField("id");
        collect(node.addConnection("topRepositories", 2, "User", a -> {
          final Arguments order = a.object("orderBy");
          order.putLiteral("direction", "DESC");
          order.putLiteral("field", "NAME");
        }), found.get("top"));
        collect(node.addConnection("repositories", 2, "User", a -> a.put("affiliations", "OWNER", "ORGANIZATION_MEMBER", "COLLABORATOR")), found.get("own"));
        node.addConnection("organizations", 2, "User", a -> {
          })
          .addFragment("Organization")
          .handleWith(organization -> {
            organization.getField("id");
            collect(organization.addConnection("repositories", 2, "Organization", a -> {
            }), found.get("organization"));
            return reader -> {
            };
          });
        return reader -> {
        };
      })
      .build();
    requests.clear();

    Query.execute(query, (request, name) -> post(request), QueryOptions.defaults());

    final List<String> organizations = List.of("acme/l1", "acme/l2", "acme/l3", "beta/b1", "gamma/g1", "gamma/g2");
    final List<String> all = new ArrayList<>(List.of("alice/a1", "alice/a2", "alice/a3"));
    all.addAll(organizations);
    assertEquals(all.stream().sorted().toList().reversed(), found.get("top"));
    assertEquals(all, found.get("own"));
    assertEquals(organizations, found.get("organization"));
    assertTrue(requests.stream().filter("POST /api/graphql"::equals).count() > 5, requests::toString);
  }

  private static void collect(QueryBuilder nodes, List<String> names) {
    nodes.addFragment("Repository").handleWith(repository -> {
      final TextHolder name = repository.getField("nameWithOwner");
      return reader -> names.add(reader.readString(name));
    });
  }

  @Test
  void anErrorOfTheAnswerIsThrownWithGitHubsMessage() {
    final Query query = QueryBuilder.root("query")
      .addObject("organization")
      .withArguments(a -> a.put("login", "nobody \"here\""))
      .handleWith(node -> {
        node.addObject("repositories").addMappedList("nodes", true, n -> {
          n.getField("id");
          return reader -> null;
        });
        return reader -> {
        };
      })
      .build();

    final IOException e = assertThrows(IOException.class, () -> Query.execute(query, (request, name) -> post(request), QueryOptions.defaults()));
    assertEquals("Could not resolve to an Organization with the login of 'nobody \"here\"'.", e.getMessage());
  }
}
