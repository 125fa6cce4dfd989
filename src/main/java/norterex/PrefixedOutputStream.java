/*
 * Acts as a sink that writes nothing anywhere. Each write call becomes one debug log line,
 * "prefix: 'text'", with control and high bytes escaped.
 */
package norterex;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PrefixedOutputStream extends OutputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger("norterex.debug");
    private final String prefix;

    public PrefixedOutputStream(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void write(int datum) {
        // The cast keeps only the low 8 bits, so 266 (0x10A) becomes byte 10 and is logged as
        // "\10".
        LOGGER.debug(prefix + ": '" + escape(new byte[]{(byte) datum}, 0, 1) + '\'');
    }

    @Override
    public void write(@NotNull byte[] data, int offset, int len) {
        LOGGER.debug(prefix + ": '" + escape(data, offset, len) + '\'');
    }

    // Printable bytes are kept, all others are written as a backslash followed by their unsigned value.
    private static String escape(@Nullable byte[] data, int offset, int len) {
        if (data == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            final byte ch = data[offset + i];
            if (ch < 32) {
                // Bytes are signed, so 0xFF arrives as -1 and is printed as "\255". Bytes 32 to
                // 127 pass through as characters.
                sb.append("\\").append(ch < 0 ? 256 + ch : ch);
            } else {
                sb.append((char) ch);
            }
        }
        return sb.toString();
    }

}
