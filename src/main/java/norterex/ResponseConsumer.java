/*
 * Receives the reader for one node's response; HandlerFactory creates it.
 */
package norterex;

import java.io.IOException;

public interface ResponseConsumer {
    void consume(ResponseReader reader) throws IOException;
}
