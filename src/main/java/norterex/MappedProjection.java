/*
 * Projection whose value comes from a ResponseFunction applied to the reader passed to read.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

class MappedProjection extends ResponseHandler implements Projection {
    private final ResponseFunction mapper;
    @Nullable
    Object value;

    public MappedProjection(ResponseFunction mapper) {
        this.mapper = mapper;
    }

    @Override
    public void read(ResponseReader reader) throws IOException {
        // A null reader stores null and never calls the mapper, so value stays null for absent
        // objects.
        this.value = reader != null ? this.mapper.apply(reader) : null;
    }
}
