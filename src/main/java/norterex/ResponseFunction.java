package norterex;

import java.io.IOException;

/**
 * Maps the part of a GraphQL answer a reader stands on to a value.
 */
public interface ResponseFunction<T> {
    T apply(ResponseReader reader) throws IOException;
}
