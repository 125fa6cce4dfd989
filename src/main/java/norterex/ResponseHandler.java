package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Takes the part of a GraphQL answer that belongs to one field of the query; null where the answer has none.
 */
abstract class ResponseHandler {
    public abstract void read(@Nullable ResponseReader reader) throws IOException;
}
