/*
 * Status entry whose existence flag, file and metadata holder are package fields filled in after
 * construction. The metadata getters forward to that holder, and attributes are built on each call
 * from the paths, loader and filter.
 */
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
    /**
     * Must be assigned before any metadata getter runs, since each one dereferences it directly.
     */
    FileInfo delegate;
    boolean fallbackOnly;

    protected LazyEntry(final AttributeLoader attributeSource, final EntryFilter filter) {
        this.attributeSource = attributeSource;
        this.filter = filter;
    }

    @Override
    protected boolean exists() {
        return this.exists;
    }

    @Override
    public FileKind getFileKind() {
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
    public long getModifiedNanos() {
        return this.delegate.getModifiedTime();
    }

    @Override
    public long getCtime() {
        return this.delegate.getCtime();
    }

    @Override
    public String getPath() {
        // String.valueOf yields the text "null" when no file has been assigned, instead of
        // throwing.
        return String.valueOf(this.file);
    }

    @Override
    @Nullable
    public String getLinkTarget() {
        return this.delegate.getLinkTarget();
    }

    @Override
    public AttributeSet getAttributes() {
        // Unlike getPath, this fails fast when file was never assigned.
        return AttributeSets.create(this.path, Preconditions.checkNotNull(this.file), this.attributeSource, this.filter);
    }
}
