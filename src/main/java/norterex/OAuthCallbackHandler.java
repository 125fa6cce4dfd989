/*
 * Serves the browser redirect that ends a local OAuth flow. The query string is parsed into
 * decoded name-to-values lists. A single code value is passed, together with the listening port,
 * to the token consumer. Any other outcome goes to the error consumer and is answered with an HTML
 * failure page. Both pages come from one bundled template whose placeholders are filled in by
 * plain string replacement.
 */
package norterex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class OAuthCallbackHandler implements HttpHandler {
    final Consumer<String> errorConsumer;
    final BiConsumer<String, Integer> tokenConsumer;
    final int port;

    OAuthCallbackHandler(Consumer<String> errorConsumer, BiConsumer<String, Integer> tokenConsumer, int port) {
        this.errorConsumer = errorConsumer;
        this.tokenConsumer = tokenConsumer;
        this.port = port;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI requestUri = exchange.getRequestURI();
        if (requestUri.getQuery() == null) {
            // not the redirect, e.g. the browser's favicon
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Each pair is split at its first '=' and padded to two entries, so a bare name gets a
        // null second entry, while "a=1&a=2" yields a -> [1, 2].
        final Map<String, List<String>> params = Pattern.compile("&").splitAsStream(requestUri.getQuery())
                .map(s -> Arrays.copyOf(s.split("=", 2), 2))
                .collect(Collectors.groupingBy(s -> LocalOAuthServer.urlDecode(s[0]),
                        Collectors.mapping(s -> LocalOAuthServer.urlDecode(s[1]), Collectors.toList())));

        try {
            final List<String> codeRef = params.get("code");
            if (codeRef == null) {
                final List<String> errorDescription = params.get("error_description");
                // An error_description is shown only when it appears exactly once; otherwise a
                // generic hint is sent.
                if (errorDescription != null && errorDescription.size() == 1) {
                    respondError(errorDescription.get(0), errorConsumer, exchange);
                    return;
                }
                respondError("Does the browser show any hints?", errorConsumer, exchange);
                return;
            } else {
                // A repeated code parameter is treated as unexpected rather than picking one of
                // the values.
                String accessToken = codeRef.size() == 1 ? codeRef.get(0) : null;
                if (accessToken == null) {
                    respondError("Unexpected response from server.", errorConsumer, exchange);
                    return;
                }
                // The browser gets its success page before the consumer runs, so the response is
                // already sent even if token handling throws.
                sendResponse(exchange, successPage());
                tokenConsumer.accept(accessToken, port);
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            ErrorHandler.handle(e);
        }
    }

    private void respondError(String errorResponse, Consumer<String> errorConsumer, HttpExchange exchange) throws IOException {
        errorConsumer.accept(errorResponse);
        sendResponse(exchange, failurePage(errorResponse));
    }

    private void sendResponse(HttpExchange exchange, String response) throws IOException {
        byte[] responseBytes = response.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the character count, so non-ASCII
        // messages are not cut short.
        exchange.sendResponseHeaders(200, responseBytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(responseBytes);
        os.close();
    }

    @NotNull
    private String successPage() throws IOException {
        // Replacements are literal, so each placeholder token must appear verbatim in the
        // template.
        return loadTemplate("/html/oauth-callback.html")
                .replace("${titleMessage}", "Authorization Successful")
                .replace("${titleColor}", "green")
                .replace("${message}", "NorteRex has been authorized successfully.<br><br>You can now switch back to NorteRex and finish the setup there.");
    }

    @NotNull
    private String failurePage(String errorResponse) throws IOException {
        return loadTemplate("/html/oauth-callback.html")
                .replace("${titleMessage}", "Authorization Failed")
                .replace("${titleColor}", "red")
                .replace("${message}", "NorteRex failed to be authorized. Response from server:<br><br>\"" + escapeHtml(errorResponse) + "\"");
    }

    // the error text comes from the request query and must not be rendered as markup
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @NotNull
    private String loadTemplate(String path) throws IOException {
        // The template must be on the classpath; a missing resource fails the null check instead
        // of giving an empty page.
        InputStream input = Preconditions.checkNotNull(getClass().getResourceAsStream(path));
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
}
