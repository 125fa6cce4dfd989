/*
 * Renders a node tree as indented query text. Each node writes its optional alias, its name and an
 * optional argument list, then a braced block of scalar fields followed by child nodes one level
 * deeper. build starts at depth 0 and returns the full text.
 */
package norterex;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class QueryNode {
    private final FieldSpec info;
    private final PageArgs pageArgs;
    @Nullable
    private final String argText;
    @NotNull
    private final List scalarFields;
    @NotNull
    private final List subNodes;
    @Nullable
    private final String cursor;

    QueryNode(@NotNull FieldSpec info, @Nullable PageArgs pageArgs, @Nullable String argText, @NotNull List scalarFields, @NotNull List subNodes, @Nullable String cursor) {
        // A cursor is only allowed together with paging arguments, since write prints it inside
        // the paging part.
        Preconditions.check(pageArgs != null || cursor == null);
        this.cursor = cursor;
        this.info = info;
        this.pageArgs = pageArgs;
        this.argText = argText;
        this.scalarFields = scalarFields;
        this.subNodes = subNodes;
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        this.write(0, builder);
        return builder.toString();
    }

    private void write(int depth, StringBuilder builder) {
        // Indent grows by depth * 2. Scalar fields get two more spaces than their node's own line.
        String indent = Strings.pad("", depth * 2, ' ');
        builder.append(indent);
        if (this.info.alias != null) {
            builder.append(this.info.alias);
            builder.append(" ");
        }

        builder.append(this.info.name);
        // Parentheses appear if there is argument text or paging. With argument text owner: "x",
        // page size 10 and cursor "abc", the output is (owner: "x", first: 10, after:"abc"). The
        // comma added below makes PageArgs insert the space.
        if (this.argText != null || this.pageArgs != null) {
            builder.append(" (");
            if (this.argText != null) {
                builder.append(this.argText);
            }

            if (this.pageArgs != null) {
                if (this.argText != null) {
                    builder.append(",");
                }

                this.pageArgs.appendTo(builder);
                if (this.cursor != null) {
                    builder.append(", after:\"");
                    builder.append(this.cursor);
                    builder.append("\"");
                }
            }

            builder.append(")");
        }

        // The braces are written even when the node has no fields or children.
        builder.append(" {\n");
        Iterator iterator = this.scalarFields.iterator();

        while (iterator.hasNext()) {
            TextHolder field = (TextHolder) iterator.next();
            builder.append("  ").append(indent).append(field.value).append("\n");
        }

        // Children are written after all scalar fields, whatever order they were added in.
        iterator = this.subNodes.iterator();

        while (iterator.hasNext()) {
            QueryNode child = (QueryNode) iterator.next();
            child.write(depth + 1, builder);
        }

        builder.append(indent).append("}\n");
    }
}
