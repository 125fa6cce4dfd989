/*
 * ContentSource made by ContentSource.create that returns the kind and content exactly as passed,
 * with no link kept between the two.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class DirectContentSource implements ContentSource {
    final RemoteInfo content;
    final GraphLayout kind;

    DirectContentSource(RemoteInfo content, GraphLayout kind) {
        this.content = content;
        this.kind = kind;
    }

    @Override
    @NotNull
    public RemoteInfo getContent() {
        return this.content;
    }

    @Override
    @NotNull
    public GraphLayout getKind() {
        return this.kind;
    }
}
