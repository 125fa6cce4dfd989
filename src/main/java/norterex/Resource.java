package norterex;

import java.net.URLConnection;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * The credentials a REST request is sent with ({@link SslSettings#createResource}).
 */
public interface Resource {
    void authorize(@NotNull URLConnection connection, @NotNull Charset charset);
}
