/*
 * Reads a file's Unix ctime in nanoseconds without following symbolic links, giving -1 when it
 * cannot be read.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public class FileTimes
{
    public static long getCtime(final Path path) {
        try {
            final FileTime ftime = (FileTime)Files.getAttribute(path, "unix:ctime", LinkOption.NOFOLLOW_LINKS);
            return (ftime != null) ? ftime.to(TimeUnit.NANOSECONDS) : -1L;
        }
        catch (IOException | UnsupportedOperationException e) {
            // Platforms without the unix attribute view throw UnsupportedOperationException, which
            // is also mapped to -1.
            return -1L;
        }
    }
}
