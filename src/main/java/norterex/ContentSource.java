/*
 * Pairs a GraphLayout kind with RemoteInfo content. fromSource takes the content from the layout's
 * ref state, while create takes both values separately.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ContentSource {
    @NotNull
    public GraphLayout getKind();

    @NotNull
    public RemoteInfo getContent();

    static ContentSource fromSource(@NotNull GraphLayout source) {
        return new WrappedContentSource(source);
    }

    static ContentSource create(@NotNull GraphLayout kind, @NotNull RemoteInfo content) {
        return new DirectContentSource(content, kind);
    }
}
