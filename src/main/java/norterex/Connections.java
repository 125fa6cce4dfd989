/*
 * Opens HTTP connections through one HttpClientFactory shared in a static field; open returns
 * whatever connection that factory opens for the URL.
 */
package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the HTTP connections of the Azure DevOps client.
 */
public final class Connections {
    private static final HttpClientFactory FACTORY = new HttpClientFactory();

    private Connections() {
    }

    @NotNull
    public static HttpURLConnection open(@NotNull URL url, @NotNull ErrorReporter options, @NotNull EventListener listener) throws IOException {
        return FACTORY.open(url);
    }
}
