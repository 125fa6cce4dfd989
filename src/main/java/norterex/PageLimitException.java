package norterex;

import java.io.IOException;

/**
 * A paged list had more pages than its reader takes.
 */
public class PageLimitException extends IOException {
    public PageLimitException() {
        super("The list has more pages than are read");
    }
}
