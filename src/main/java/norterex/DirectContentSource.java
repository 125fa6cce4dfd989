package norterex;

import org.jetbrains.annotations.NotNull;

class DirectContentSource implements ContentSource {
    final RemoteInfo content;
    final SourceContext kind;

    DirectContentSource(RemoteInfo content, SourceContext kind) {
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
    public SourceContext getKind() {
        return this.kind;
    }
}
