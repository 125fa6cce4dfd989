/*
 * Collects one mapped value per non-null reader into values, in call order; a null reader adds
 * nothing.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

class ListProjection extends ResponseHandler implements ListField {
    private final ResponseFunction mapper;
    /**
     * Package-visible so other classes in the package can read the results directly.
     */
    final List values = new ArrayList();

    public ListProjection(ResponseFunction mapper) {
        this.mapper = mapper;
    }

    @Override
    public void read(@Nullable ResponseReader reader) throws IOException {
        if (reader != null) {
            values.add(mapper.apply(reader));
        }
    }
}
