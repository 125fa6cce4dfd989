package norterex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.jetbrains.annotations.Nullable;

public class LocalOAuthServer {
    private static final Logger log = LoggerFactory.getLogger("norterex.hostingProvider.server");

    public static LocalOAuthServer start(Executor executor, IntConsumer onStarted, BiConsumer<String, Integer> onCallback, Consumer<String> onError) {
        final LocalOAuthServer instance = new LocalOAuthServer();
        executor.execute(() -> {
            HttpServer server = null;
            int port;
            // Binding under the lock means stop() either sets stopped before the bind or finds the
            // new server already stored in the field.
            synchronized (instance.lock) {
                if (instance.stopped) return;
                // binds to the first free local port
                port = 60013;
                // The last port tried is 65534. Each failure is logged and the next port tried, so
                // if 60013 and 60014 are taken, the server binds 60015.
                while (port < 65535) {
                    try {
                        // The second argument is the backlog of queued incoming connections, set
                        // to 1.
                        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 1);
                        break;
                    } catch (IOException e) {
                        log.debug("Failed to startup server on port " + port + ": " + e.getMessage());
                    }
                    port++;
                }
                instance.server = server;
            }
            // A null server means every port in the range failed to bind.
            if (server == null) {
                onError.accept("Failed to startup local OAuth server.");
                return;
            }
            server.createContext("/", new OAuthCallbackHandler(onError, onCallback, port));
            // Exchanges run on the same executor that ran this startup task.
            server.setExecutor(executor);
            server.start();
            // The port is reported only after start(), so the callback receives a port that is
            // already serving.
            onStarted.accept(port);
        });
        return instance;
    }

    private final Object lock = new Object();
    private HttpServer server;
    private boolean stopped;

    private LocalOAuthServer() {
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            if (server != null) {
                // A delay of 0 closes the server without waiting for open exchanges to finish.
                server.stop(0);
            }
        }
    }

    @Nullable
    static String urlDecode(String encoded) {
        // Null stays null. Otherwise the text is decoded from URL form encoding as UTF-8, so
        // "a%20b+c" becomes "a b c".
        return Optional.ofNullable(encoded)
                .map(e -> URLDecoder.decode(e, StandardCharsets.UTF_8))
                .orElse(null);
    }
}
