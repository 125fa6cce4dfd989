/*
 * Line reader that can trim each line and silently skip empty lines or lines with a given prefix
 * before returning them. All three filters are off until their setters are called, so by default
 * it reads lines as BufferedReader does. The charset is only stored and returned by getCharset.
 * Decoding is left to the wrapped Reader.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilteringLineReader extends BufferedReader {
    @NotNull
    private final Charset charset;
    private boolean trimLines;
    private boolean skipEmpty;
    private String skipPrefix;

    public FilteringLineReader(Reader reader, @NotNull Charset charset) {
        super(reader);
        this.charset = charset;
    }

    @Override
    @Nullable
    public String readLine() throws IOException {
        // Loops until a line passes every filter, so one call may consume many underlying lines,
        // and end of input still returns null.
        while (true) {
            String line = super.readLine();
            if (line == null) {
                return null;
            }

            // Trimming comes before both checks. With trimming and skipEmpty on, a line of spaces
            // is skipped. With prefix "#", the line "  # note" is also skipped.
            if (this.trimLines) {
                line = line.trim();
            }

            // && binds tighter than ||, so a line is dropped if either the empty test or the
            // prefix test matches.
            if (this.skipEmpty && line.length() == 0 || this.skipPrefix != null && line.startsWith(this.skipPrefix)) {
                continue;
            }

            return line;
        }
    }

    @NotNull
    public Charset getCharset() {
        return this.charset;
    }

    public void setTrimLines(boolean trimLines) {
        this.trimLines = trimLines;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    public void setSkipPrefix(String skipPrefix) {
        this.skipPrefix = skipPrefix;
    }
}
