package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

class LazyEntry extends BaseStatusEntry
{
    private final AttributeLoader attributeSource;
    private final EntryFilter filter;
    boolean exists;
    @Nullable
    Path file;
    EntryInfo delegate;

    protected LazyEntry(final AttributeLoader attributeSource, final EntryFilter filter) {
        this.attributeSource = attributeSource;
        this.filter = filter;
    }

    @Override
    protected boolean isDirectory() {
        return this.exists;
    }

    @Override
    public FileKind getKind() {
        return this.delegate.getKind();
    }

    @Override
    public boolean isExecutable() {
        return this.delegate.isExecutable();
    }

    @Override
    public long getSize() {
        return this.delegate.getSize();
    }

    @Override
    public long getModifiedTime() {
        return this.delegate.getModifiedTime();
    }

    @Override
    public long getCtime() {
        return this.delegate.getCtime();
    }

    @Override
    public String getPathString() {
        return String.valueOf(this.file);
    }

    @Override
    @Nullable
    public String getLinkTarget() {
        return this.delegate.getLinkTarget();
    }

    @Override
    public AttributeSet getContent() {
        return AttributeSets.create(this.path, (Path) Preconditions.checkNotNull(this.file), this.attributeSource, this.filter);
    }
}
