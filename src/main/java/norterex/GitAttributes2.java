/*
 * Collects attribute files along the directory chain of a base path and answers per-path attribute
 * queries by running a collector over them. Each factory reads .gitattributes from every directory
 * in the chain, from the working tree, the index snapshot or a commit's tree, and then appends
 * .git/info/attributes as a root entry. Because collect walks entries from last to first, that
 * root file is consulted before the chain files. The four collectors are fields reused by every
 * call, so each query resets its collector first and reads the result right after collecting.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitAttributes2 {

    @NotNull private final ObjectIndex2 stack;
    @NotNull private final AttributeRoot matcher;
    private final boolean ignoreCase;
    private final boolean lockingSupported;
    private final TextAttributes collector;
    private final EolAttribute valueCollector;
    private final DiffAttribute singleValueCollector;
    private final FilterLockableAttribute checkCollector;

    @Nullable
    public static GitAttributes loadFile(@NotNull final Path repoDir, final boolean isIgnoreCase) throws IOException {
        if (repoDir == null) {
            failNull(0);
        }
        return readFile(FilePathSpec.resolve(repoDir, Repository3.DOT_GIT).resolve("info/attributes"), isIgnoreCase);
    }

    @NotNull
    public static GitAttributes parseStream(final InputStream stream, final boolean ignoreCase) throws IOException {
        GitAttributes attributes = GitAttributes.parse(stream, ignoreCase);
        if (attributes == null) {
            failNull(1);
        }
        return attributes;
    }

    @NotNull
    public static GitAttributes2 forPath(@NotNull final Path repoDir, @NotNull final FilePathSpec baseDir, final boolean ignoreCase) throws RepoException {
        if (repoDir == null) {
            failNull(2);
        }
        if (baseDir == null) {
            failNull(3);
        }
        try {
            final AttributeFileList afl = new AttributeFileList();
            for (FilePathSpec p: PathUtils.getPathChain(baseDir)) {
                final Path f = repoDir.resolve(p.getPath()).resolve(".gitattributes");
                final GitAttributes attributes = readFile(f, ignoreCase);
                if (attributes != null) {
                    afl.add(p, attributes);
                }
            }
            addRootFile(repoDir, afl, ignoreCase);
            return new GitAttributes2(afl, new AttributeRoot(baseDir, AttributeSources.DEFAULT), ignoreCase, Defaults.value());
        }
        catch (IOException e) {
            throw new RepoException(e);
        }
    }

    @NotNull
    public static GitAttributes2 forRepository(@NotNull FilePathSpec baseDir, @NotNull ScanContext context) throws RepoException {
        if (baseDir == null) {
            failNull(4);
        }
        if (context == null) {
            failNull(5);
        }
        try {
            final AttributeFileList cfl = new AttributeFileList();
            final IndexSnapshot index = context.getIndexSnapshot();
            for (FilePathSpec dir: PathUtils.getPathChain(baseDir)) {
                // The lookup is by the .gitattributes child of each chain directory; an entry
                // found in the index is read from its stored object, not from disk.
                final ObjectRef obj = index != null ? index.findObject(dir.child(".gitattributes"), null) : null;
                final GitAttributes attributes = obj != null
                    ? (GitAttributes) Repository3.readObjectContent(context.getRepository(),
                        obj.getId(), StreamTask.of(stream -> GitAttributes2.parseStream(stream, false)))
                    : null;
                if (attributes != null) {
                    cfl.add(dir, attributes);
                }
            }
            // The root info file still comes from the working-tree directory, even though chain
            // files come from the index.
            addRootFile(context.getRepository().requireWorkTreeDir(), cfl, false);
            return new GitAttributes2(cfl, new AttributeRoot(baseDir, AttributeSources.DEFAULT), false, Defaults.value());
        }
        catch (IOException e) {
            throw new RepoException(e);
        }
    }

    @NotNull
    public static GitAttributes2 forCommit(@NotNull FilePathSpec baseDir, @NotNull ObjectKey commit, @NotNull ScanContext context) throws RepoException {
        if (baseDir == null) {
            failNull(6);
        }
        if (commit == null) {
            failNull(7);
        }
        if (context == null) {
            failNull(8);
        }
        try {
            final AttributeFileList cfl = new AttributeFileList();
            final ObjectKey treeId = Preconditions.checkNotNull(context).getRepository().resolveTreeRef(TreeRef.ofCommit(Preconditions.checkNotNull(commit)));
            if (treeId != null) {
                for (FilePathSpec dir: PathUtils.getPathChain(baseDir)) {
                    final GitAttributes attributes = (GitAttributes) Repository3.readFile(dir.child(".gitattributes"), treeId, context.getRepository(),
                        StreamTask.of(stream -> parseStream(stream, false)));
                    if (attributes != null) {
                        cfl.add(dir, attributes);
                    }
                }
            }
            addRootFile(context.getRepository().requireWorkTreeDir(), cfl, false);
            return new GitAttributes2(cfl, new AttributeRoot(baseDir, AttributeSources.DEFAULT), false, Defaults.value());
        }
        catch (IOException e) {
            throw new RepoException(e);
        }
    }

    public static boolean isIgnoreCase(@NotNull Repository3 repo) {
        if (repo == null) {
            failNull(9);
        }
        // Reads core.ignorecase from the repository config, defaulting to false when it is unset.
        return repo.getConfig2().getBoolean("core", null, "ignorecase", false);
    }

    /**
     * Null index or root throws IllegalArgumentException. lockingSupported only affects getKind.
     */
    public GitAttributes2(@NotNull ObjectIndex2 index, @NotNull AttributeRoot matcher, final boolean isIgnoreCase, final boolean lockingSupported) {
        if (index == null) {
            failNull(10);
        }
        if (matcher == null) {
            failNull(11);
        }
        stack = index;
        this.matcher = matcher;
        ignoreCase = isIgnoreCase;
        this.lockingSupported = lockingSupported;
        collector = new TextAttributes();
        valueCollector = new EolAttribute();
        singleValueCollector = new DiffAttribute();
        checkCollector = new FilterLockableAttribute();
    }

    /**
     * Returns the collector that getAttributes fills; its contents reflect the latest
     * getAttributes call.
     */
    public AttributeNameFilter moveNext() {
        return collector;
    }

    public AttributeNameFilter getCheckCollector() {
        return checkCollector;
    }

    public ConfigData getAttributes(@NotNull FilePathSpec name) throws IOException {
        if (name == null) {
            failNull(12);
        }
        collector.reset();
        collect(name, false, collector);
        // An explicit text mode wins over the eol mode; the result is null only when neither was
        // set by any matching file.
        final Tristate fileStyle = collector.textMode != null ? collector.textMode : collector.eolMode;
        return new ConfigData(fileStyle, collector.filterName, collector.identEnabled);
    }

    @Nullable
    public String getValue(@NotNull FilePathSpec name) throws IOException {
        if (name == null) {
            failNull(13);
        }
        valueCollector.reset();
        collect(name, false, valueCollector);
        return valueCollector.getValue();
    }

    @Nullable
    public String getSingleValue(FilePathSpec path) throws IOException {
        singleValueCollector.reset();
        collect(path, false, singleValueCollector);
        return singleValueCollector.getValue();
    }

    @Nullable
    public LfsStatus getKind(@NotNull FilePathSpec path) throws IOException {
        if (path == null) {
            failNull(14);
        }
        checkCollector.reset();
        collect(path, false, checkCollector);
        // A null result means the path is not under the LFS filter. Lockable is reported only when
        // the attribute is set and locking is supported; otherwise the path counts as handled.
        if (!checkCollector.isLfsFilter) {
            return null;
        }
        if (checkCollector.isLockable && lockingSupported) {
            return LfsStatus.lockable;
        }
        else {
            return LfsStatus.handled;
        }
    }

    public void collect(@NotNull FilePathSpec path, boolean isDirectory, @NotNull AttributeFilter collector) throws IOException {
        if (path == null) {
            failNull(15);
        }
        if (collector == null) {
            failNull(16);
        }
        // The path must resolve against the root built from the factory's base directory, or
        // IllegalStateException is thrown before any file is read.
        Preconditions.checkState(AttributeRoot.resolve(matcher, path, isDirectory));
        // One set is shared by every matchAttributes call in this walk, so later files see what
        // earlier files recorded.
        final HashSet multiset = new HashSet<>();
        for (int i = stack.moveNext() - 1; i >= 0; i--) {
            final FilePathSpec baseDir = stack.getPath(i);
            // The path is made relative to each entry's directory; if that fails, even after the
            // case-insensitive fallback, NonUniqueKeyException carries the base directory, path
            // and directory flag.
            final FilePathSpec f = findBaseDir(path, baseDir, ignoreCase);
            if (f == null) {
                throw new NonUniqueKeyException("2", "2;baseDir=" + baseDir + ";path=" + path + ";isDirectory=" + isDirectory);
            }
            final GitAttributes attributes = stack.getObjectIdAt(i);
            if (attributes != null) {
                // Every stored attribute set must have been parsed in this instance's case mode,
                // or IllegalStateException is thrown.
                Preconditions.checkState(attributes.isIgnoreCase() == ignoreCase);
                // Directories are matched with a trailing "/". A false result stops the walk, so
                // files at lower indices are not consulted.
                if (!attributes.matchAttributes(f.getPath() + (isDirectory ? "/" : ""), collector, multiset)) {
                    break;
                }
            }
        }
    }

    @Nullable
    private static GitAttributes readFile(@NotNull Path filename, boolean ignoreCase) throws IOException {
        if (filename == null) {
            failNull(17);
        }
        if (!Files.isRegularFile(filename)) {
            return null;
        }
        try (InputStream stream = Files.newInputStream(filename)) {
            return parseStream(stream, ignoreCase);
        }
    }

    /**
     * The root entry is added under FilePathSpec.ROOT only when the info file exists; otherwise
     * the list is left as is.
     */
    private static void addRootFile(@NotNull Path repoDir, @NotNull AttributeFileList afl, final boolean isIgnoreCase) throws IOException {
        if (repoDir == null) {
            failNull(18);
        }
        if (afl == null) {
            failNull(19);
        }
        final GitAttributes attributes = loadFile(repoDir, isIgnoreCase);
        if (attributes == null) {
            return;
        }
        afl.add(FilePathSpec.ROOT, attributes);
    }

    @Nullable
    private static FilePathSpec findBaseDir(@NotNull FilePathSpec path, FilePathSpec baseDir, boolean ignoreCase) {
        if (path == null) {
            failNull(20);
        }
        FilePathSpec f = path.relativeTo(baseDir);
        if (f == null && ignoreCase) {
            f = FilePathSpec.join(path, baseDir);
        }
        return f;
    }

    @SuppressWarnings("ConstantConditions")
    private static void failNull(final int id) {
        final String text;
        switch (id) {
            case 0:
                text = "Argument %s for @NotNull parameter must not be null";
                break;
            case 1:
                text = "@NotNull method must not return null";
                break;
            default:
                text = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        final Object[] args;
        switch (id) {
            case 1:
                args = new Object[0];
                break;
            case 3:
            case 5:
            case 7:
            case 11:
            case 19:
                args = new Object [] { "1" };
                break;
            case 8:
            case 16:
                args = new Object [] { "2" };
                break;
            default:
                args = new Object [] { "0" };
                break;
        }
        final String s = String.format(text, args);
        final RuntimeException e;
        switch (id) {
            case 1:
                e = new IllegalStateException(s);
                break;
            default:
                e = new IllegalArgumentException(s);
                break;
        }
        throw e;
    }
}
