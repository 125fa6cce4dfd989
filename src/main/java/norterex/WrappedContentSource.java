/*
 * ContentSource made by fromSource. It uses the layout as its kind and reads the content from its
 * ref state on every getContent call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class WrappedContentSource implements ContentSource {
    final GraphLayout source;

    WrappedContentSource(GraphLayout source) {
        this.source = source;
    }

    @Override
    @NotNull
    public RemoteInfo getContent() {
        return this.source.getRefState();
    }

    @Override
    @NotNull
    public GraphLayout getKind() {
        return this.source;
    }
}
