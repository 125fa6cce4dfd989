/*
 * Static helpers for streams, files and charsets, mostly thin wrappers over java.io and
 * java.nio.file. They cover copying, UTF-8 readers, byte-wise comparison, temp files, directory
 * listings and a charset lookup with a logged fallback.
 */
package norterex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StreamUtil {

    private StreamUtil() {
    }

    public static void copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
        // Copies until the input ends; neither stream is closed here.
        in.transferTo(out);
    }

    public static void copy(@NotNull Path source, @NotNull Path target, boolean preserveTimestamp) throws IOException {
        if (preserveTimestamp) {
            // Both branches overwrite an existing target; COPY_ATTRIBUTES also carries over the
            // last-modified time and, where supported, other attributes.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @NotNull
    public static BufferedReader newReader(@NotNull InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    @NotNull
    public static byte[] readAllBytes(@NotNull InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static boolean contentEquals(@NotNull InputStream first, @NotNull InputStream second) throws IOException {
        // Buffering keeps the one-byte reads below cheap; the wrappers are not closed, so the
        // callers' streams stay open.
        final InputStream in1 = new BufferedInputStream(first);
        final InputStream in2 = new BufferedInputStream(second);
        for (;;) {
            final int b = in1.read();
            // Comparing before the end check also covers unequal lengths: if one stream ends
            // first, its -1 differs from the other's byte and the result is false. Both reaching
            // -1 together gives true.
            if (b != in2.read()) {
                return false;
            }
            if (b < 0) {
                return true;
            }
        }
    }

    @NotNull
    public static Path createTempFile(@NotNull String prefix, @Nullable String suffix, @NotNull Path directory) throws IOException {
        // Files.createTempFile takes the directory first; a null suffix yields ".tmp".
        return Files.createTempFile(directory, prefix, suffix);
    }

    @NotNull
    public static List<Path> listDirectory(@NotNull Path directory) throws IOException {
        final List<Path> list = new ArrayList<>();
        // try-with-resources closes the stream; entries come in whatever order the file system
        // returns them.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            stream.forEach(list::add);
        }
        return list;
    }

    /**
     * False also if the directory can't be read.
     */
    public static boolean isEmptyDirectory(@NotNull Path directory) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            // Reading just the first entry settles the answer without listing the rest.
            return !stream.iterator().hasNext();
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * The charset of that name, or the platform's default if the name is unknown.
     */
    @NotNull
    public static Charset getCharset(@NotNull String name, @NotNull Logger logger) {
        try {
            return Charset.forName(name);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
            logger.warn("Unsupported encoding '" + name + "', using " + Charset.defaultCharset().name());
            return Charset.defaultCharset();
        }
    }

    @NotNull
    public static Writer createWriter(@NotNull Charset charset, @NotNull CodingErrorAction errorAction, @NotNull OutputStream out) {
        // The same action, for example REPLACE or REPORT, applies to malformed and unmappable
        // characters alike; with REPORT, a write throws on such characters.
        return new OutputStreamWriter(out, charset.newEncoder().onMalformedInput(errorAction).onUnmappableCharacter(errorAction));
    }
}
