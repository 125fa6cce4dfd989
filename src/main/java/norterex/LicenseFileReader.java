/*
 * Loads a file's bytes when constructed, so a missing or unreadable file fails right there with an
 * IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class LicenseFileReader extends ByteSource {

    public LicenseFileReader(@NotNull Path file) throws IOException {
        super(Files.readAllBytes(file));
    }
}
