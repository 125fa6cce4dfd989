/*
 * Immutable description of one query field: its name, an optional alias, a list flag and an
 * optional type class.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FieldSpec {
    @NotNull
    final String name;

    /**
     * QueryBuilder sets the alias to "... on" for fragments and leaves it null for ordinary
     * fields.
     */
    @Nullable
    final String alias;
    final boolean list;
    /**
     * QueryBuilder uses JSONObject or JSONArray here, and null for fragments.
     */
    @Nullable
    final Class type;

    public FieldSpec(@NotNull String name, @Nullable String alias, boolean list, @Nullable Class type) {
        this.name = name;
        this.alias = alias;
        this.list = list;
        this.type = type;
    }

    /**
     * Returns only the name, without the alias.
     */
    @Override
    public String toString() {
        return this.name;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @Nullable
    public Class getType() {
        return this.type;
    }
}
