/*
 * Typed access to a response. Scalars are read through TextHolder fields, nested objects through a
 * Projection, and lists or sets through a ListField. Only the scalar reads declare IOException.
 */
package norterex;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResponseReader {
    String readString(TextHolder field) throws IOException;

    @Nullable
    String readNullableString(TextHolder field) throws IOException;

    boolean readBoolean(TextHolder field) throws IOException;

    long readLong(TextHolder field) throws IOException;

    @Nullable
    Long readNullableLong(TextHolder field) throws IOException;

    Date readDate(TextHolder field) throws IOException;

    /**
     * readObject promises a non-null result; readNullableObject below may return null.
     */
    @NotNull
    Object readObject(Projection projection);

    @Nullable
    Object readNullableObject(Projection projection);

    @NotNull
    List readList(ListField field);

    @NotNull
    Set readSet(ListField field);
}
