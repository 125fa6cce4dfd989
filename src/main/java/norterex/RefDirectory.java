/*
 * Reads git references from disk: loose ref files under the refs directories, the packed-refs
 * file, HEAD, and reflogs. scanAll gathers packed, loose and HEAD entries, merges them by name so
 * loose files override packed ones and HEAD overrides both, drops every name marked broken, then
 * resolves symbolic refs first against the scanned refs and afterwards by reading target files
 * from disk. findRef follows one name through its symbolic chain and links the chain back to the
 * direct ref it reaches. Names starting with "refs/" resolve against gitDir and all others against
 * commonDir. Every ref-file read shares one buffer, so concurrent calls on one instance would
 * overwrite each other's bytes.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefDirectory implements AutoCloseable {
    /**
     * Read on each scanAll call, so a changed value applies to the next scan.
     */
    private static final BooleanProperty followSymlinks = new FollowSymlinksProp();
    /**
     * Used to sort packed refs by name whenever the file is not both declared and found sorted.
     */
    private static final Comparator REF_NAME_ORDER = Comparator.comparing(GitRef::getName);
    private final Path gitDir;
    @NotNull
    private final Path commonDir;
    /**
     * Only the first read of up to 4096 bytes is examined, so anything past that in a ref file is
     * ignored.
     */
    private final byte[] buffer = new byte[4096];

    /**
     * When both paths are equal, scanAll walks a single refs tree and passes a null worktree flag
     * to the visitor.
     */
    public RefDirectory(@NotNull Path gitDir, @NotNull Path commonDir) {
        this.gitDir = gitDir;
        this.commonDir = commonDir;
    }

    @Override
    public void close() {
    }

    /**
     * Returns direct refs followed by resolved symbolic refs, plus broken names, dangling symbolic
     * refs and the packed and loose counts; any IOException is wrapped in LookupException.
     */
    @NotNull
    public RefScanResult scanAll() throws LookupException {
        try {
            ArrayList broken = new ArrayList();
            List packed = readPackedRefs(this.gitDir.resolve("packed-refs"), broken);
            ArrayList symrefs = new ArrayList();
            ArrayList resolved = new ArrayList();
            ArrayList dangling = new ArrayList();
            ArrayList pending = new ArrayList();
            List roots = new ArrayList();
            if (!Objects.equals(this.gitDir, this.commonDir)) {
                roots.add(new ConfigData(this.gitDir.resolve("refs"), this.gitDir, Boolean.FALSE));
                roots.add(new ConfigData(this.commonDir.resolve("refs"), this.commonDir, Boolean.TRUE));
            } else {
                roots.add(new ConfigData(this.gitDir.resolve("refs"), this.gitDir, (Boolean) null));
            }

            List loose = new ArrayList();

            // A missing refs directory throws NoSuchFileException out of the loop, so any roots
            // after it are not walked and loose keeps only what was already gathered.
            try {
                Iterator iterator = roots.iterator();

                while(true) {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    ConfigData root = (ConfigData)iterator.next();
                    Path refsDir = Preconditions.checkNotNull((Path)root.first);
                    Path baseDir = Preconditions.checkNotNull((Path)root.second);
                    Boolean worktreeOnly = (Boolean)root.third;
                    // Depth Integer.MAX_VALUE puts no limit on nesting; the visitor receives this
                    // instance and the shared loose, symrefs and broken lists to fill.
                    Files.walkFileTree(refsDir, followSymlinks.getValue() ? Collections.singleton(FileVisitOption.FOLLOW_LINKS) : Collections.emptySet(), Integer.MAX_VALUE, new RefFileVisitor(this, baseDir, worktreeOnly, loose, symrefs, broken));
                }
            } catch (NoSuchFileException e) {
                // no refs directory
            }

            // mergeSorted needs both inputs in name order, and the walk order is not guaranteed to
            // be.
            loose.sort(Comparator.comparing(GitRef::getName));
            List head = new ArrayList();
            // "HEAD" lacks the "refs/" prefix, so readRefFile looks for it under commonDir.
            this.readRefFile("HEAD", head, symrefs, broken);
            head.sort(Comparator.comparing(GitRef::getName));
            // Example: packed has refs/heads/a at X and a loose file gives Y, so Y is kept; if
            // that loose file is broken, its name lands in broken and the packed entry is dropped
            // too.
            List refs = excludeNames(mergeSorted(mergeSorted(packed, loose), head), broken);
            // Symbolic refs whose target is not found in refs or among already resolved ones come
            // back in pending.
            resolveSymrefs(refs, symrefs, resolved, pending);
            linkSymbolics(resolved, pending, dangling);
            // The counts are taken before merging, so a name present both packed and loose is
            // counted in each.
            return new RefScanResult(Lists.concat(new List[]{refs, resolved}), broken, dangling, packed.size(), loose.size());
        } catch (IOException e) {
            throw new LookupException(e);
        }
    }

    /**
     * Loose files are read first; when the file at the current name is neither direct, symbolic
     * nor broken, packed-refs is scanned for that exact name. Example: HEAD holds "ref:
     * refs/heads/main" and main exists only packed; the first pass queues HEAD, the second finds
     * main in packed-refs, and attachLogs returns HEAD pointing at main.
     */
    @Nullable
    public GitRef findRef(@NotNull String name) {
        try {
            try {
                LinkedList chain = null;
                Set visited = null;
                String current = name;

                while(true) {
                    List refs = new ArrayList();
                    List symrefs = new ArrayList();
                    List broken = new ArrayList();
                    this.readRefFile(current, refs, symrefs, broken);
                    // One file yields exactly one entry across the three lists, or none when it is
                    // absent.
                    Preconditions.checkState(refs.size() <= 1 && symrefs.size() <= 1 && broken.size() <= 1);
                    if (refs.size() == 1) {
                        return attachLogs((GitRef)refs.get(0), chain);
                    }

                    if (symrefs.size() != 1) {
                        if (broken.size() == 1) {
                            return null;
                        }

                        Iterator iterator = readPackedRefs(this.gitDir.resolve("packed-refs"), broken).iterator();

                        IdRef packedRef;
                        do {
                            if (!iterator.hasNext()) {
                                return null;
                            }

                            packedRef = (IdRef)iterator.next();
                        } while(!packedRef.getName().equals(current));

                        return attachLogs(packedRef, chain);
                    }

                    SymbolicRef symref = (SymbolicRef)symrefs.get(0);
                    String target = symref.getTargetName();
                    // Created only once a symbolic ref is met, so a direct lookup allocates
                    // neither collection.
                    if (visited == null) {
                        visited = new HashSet();
                        chain = new LinkedList();
                    }

                    // a cycle of symbolic refs
                    if (!visited.add(target)) {
                        // visited holds targets, not the starting name, so a loop back to the
                        // start is caught one hop later: A to B to A adds B, then A, then fails on
                        // B and returns null.
                        return null;
                    }

                    current = target;
                    chain.add(symref);
                }
            } catch (IOException e) {
                throw new LookupException(e);
            }
        } catch (Throwable e) {
            // LookupException and any other throwable propagate unchanged, without a wrapping
            // exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads only the file at name and does not follow it; a direct, broken or missing ref gives
     * null, and a symbolic one gives its target name.
     */
    @Nullable
    public Ref2 findObjectId(@NotNull String name) throws LookupException {
        try {
            ArrayList symrefs = new ArrayList();
            this.readRefFile(name, new ArrayList(), symrefs, new ArrayList());
            return symrefs.size() != 1 ? null : Ref2.of(((SymbolicRef)symrefs.get(0)).getTargetName());
        } catch (IOException e) {
            throw new LookupException(e);
        }
    }

    /**
     * Returns null when no log file exists; otherwise a pair of parsed entries, newest first, and
     * messages for lines that failed to parse. A read failure yields an empty entry list.
     */
    @Nullable
    public Pair readReflog(@NotNull String name, boolean parseTime) {
        Path logFile;
        if (name.startsWith("refs/")) {
            logFile = this.gitDir.resolve("logs/").resolve(name);
        } else {
            logFile = this.commonDir.resolve("logs/").resolve(name);
        }

        if (!Files.isRegularFile(logFile)) {
            return null;
        } else {
            List entries = new ArrayList();
            List errors = new ArrayList();

            try {
                byte[] content = Files.readAllBytes(logFile);

                // entries are read from the last line backwards
                int previous;
                // A negative result from previousNewline ends the walk.
                for(int position = ByteParsing.previousNewline(content, content.length); position >= 0; position = ByteParsing.previousNewline(content, position)) {
                    previous = ByteParsing.previousNewline(content, position);

                    try {
                        // With no earlier newline the entry starts at offset 0.
                        entries.add(parseReflogEntry(content, previous < 0 ? 0 : previous + 2, parseTime));
                    } catch (LookupException e) {
                        // A malformed line is reported with the file path and skipped, so the
                        // remaining entries are still returned.
                        errors.add(logFile.toString() + ": " + e.getMessage());
                    }
                }

                return new Pair(entries, errors);
            } catch (IOException e) {
                return new Pair(Collections.emptyList(), errors);
            }
        }
    }

    /**
     * Each pending symbolic ref gets a fresh visited set, so one ref's chain does not block
     * another's; a reached id is stored with a null target ref.
     */
    private void linkSymbolics(List resolved, List pending, List dangling) throws IOException {
        Iterator iterator = pending.iterator();

        while(iterator.hasNext()) {
            SymbolicRef symref = (SymbolicRef)iterator.next();
            // Only loose files are consulted here, so a chain ending in a ref that exists only in
            // packed-refs is reported as dangling.
            ObjectKey id = this.resolveToId(symref.getTargetName(), new HashSet());
            if (id == null) {
                dangling.add(symref);
            } else {
                symref.setTarget((GitRef)null, id);
                insertSorted(symref, resolved);
            }
        }

    }

    /**
     * Follows symbolic targets file by file until a direct id is found; a repeated name, a missing
     * or a broken file ends the walk with null.
     */
    @Nullable
    private ObjectKey resolveToId(String name, Set visited) throws IOException {
        // add returns false on a repeated name, which ends a cycle such as A to B to A.
        while(visited.add(name)) {
            List refs = new ArrayList();
            List symrefs = new ArrayList();
            this.readRefFile(name, refs, symrefs, new ArrayList());
            if (refs.size() == 1) {
                return ((IdRef)refs.get(0)).getObjectId();
            }

            if (symrefs.size() != 1) {
                break;
            }

            name = ((SymbolicRef)symrefs.get(0)).getTargetName();
        }

        return null;
    }

    /**
     * An invalid path or a non-regular file adds nothing to any list, so callers treat the name as
     * absent.
     */
    private void readRefFile(@NotNull String name, @NotNull List refs, @NotNull List symrefs, @NotNull List broken) throws IOException {
        Path file;
        try {
            if (name.startsWith("refs/")) {
                file = this.gitDir.resolve(name);
            } else {
                file = this.commonDir.resolve(name);
            }
        } catch (InvalidPathException e) {
            return;
        }

        if (Files.isRegularFile(file)) {
            this.readRefFileAt(name, file, refs, symrefs, broken);
        }
    }

    /**
     * Adds the name to exactly one of the three lists, or to none if opening or reading throws.
     */
    final void readRefFileAt(@NotNull String name, @NotNull Path file, @NotNull List refs, @NotNull List symrefs, @NotNull List broken) throws IOException {
        try (InputStream stream = Files.newInputStream(file)) {
            int read = stream.read(this.buffer, 0, this.buffer.length);
            // a symbolic ref file starts with "ref:"
            if (read >= 5 && this.buffer[0] == 114 && this.buffer[1] == 101 && this.buffer[2] == 102 && this.buffer[3] == 58) {
                // The target is trimmed at both ends, so "ref: refs/heads/main\n" yields
                // "refs/heads/main"; whitespace alone makes the ref broken.
                int start;
                for(start = 4; start < read && Character.isWhitespace(this.buffer[start]); ++start) {
                }

                int end;
                for(end = read; end > start && Character.isWhitespace(this.buffer[end - 1]); --end) {
                }

                if (end == start) {
                    broken.add(name);
                    return;
                }

                String target = ByteParsing.decode(this.buffer, start, end);
                symrefs.add(new SymbolicRef(name, target));
                return;
            }

            IdRef ref;
            // A direct ref needs 40 leading characters that parse as an id; a 41st byte, when
            // read, must be whitespace, so an id plus "\n" passes while a 41-digit id is broken.
            if (read >= 40) {
                try {
                    ObjectKey id = ObjectKeys.parse(this.buffer, 0);
                    if (id == null) {
                        broken.add(name);
                        return;
                    }

                    ref = IdRef.of(name, id, false);
                    if (read >= 41 && !Character.isWhitespace(this.buffer[40])) {
                        broken.add(name);
                        return;
                    }
                } catch (RefException e) {
                    broken.add(name);
                    return;
                }

                refs.add(ref);
                return;
            }

            // Files shorter than 40 bytes that are not symbolic, including empty ones, are broken.
            broken.add(name);
        }
    }

    /**
     * True only for names in the refs/worktree/, refs/bisect/ and refs/rewritten/ namespaces.
     */
    static Boolean isWorktreeRef(@NotNull String name) {
        return name.startsWith("refs/worktree/") || name.startsWith("refs/bisect/") || name.startsWith("refs/rewritten/");
    }

    /**
     * Empties the chain from its last element, the symbolic ref nearest the direct ref, pointing
     * each at the previous link and giving it the direct ref's id; the outermost link is returned.
     * Example: chain [HEAD, refs/heads/x] ending at main gives x to main, HEAD to x, and returns
     * HEAD.
     */
    @Nullable
    private static GitRef attachLogs(@Nullable GitRef ref, @Nullable LinkedList chain) {
        if (ref != null && chain != null) {
            GitRef current = ref;

            while(chain.size() > 0) {
                SymbolicRef symref = (SymbolicRef)chain.removeLast();
                symref.setTarget(current, ref.getObjectId());
                current = symref;
            }

            ref = current;
        }

        return ref;
    }

    private static void resolveSymrefs(List refs, List symrefs, List resolved, List pending) {
        Set remaining = new HashSet(symrefs);

        // Rounds repeat while any symbolic ref resolves, so a chain A to B to main is fully
        // resolved within at most two rounds whatever the iteration order.
        while(remaining.size() > 0) {
            boolean progress = false;
            // Iterates over a copy because resolved refs are removed from remaining inside the
            // loop.
            Iterator iterator = (new HashSet(remaining)).iterator();

            while(iterator.hasNext()) {
                SymbolicRef symref = (SymbolicRef)iterator.next();
                String target = symref.getTargetName();
                // The binary search relies on refs being sorted by name, which mergeSorted and
                // excludeNames preserve.
                int index = Lists.binarySearch(refs, (ToIntFunction<IdRef>) candidate -> candidate.getName().compareTo(target));
                if (index >= 0) {
                    IdRef ref = (IdRef)refs.get(index);
                    symref.setTarget(ref, ref.getObjectId());
                    insertSorted(symref, resolved);
                    remaining.remove(symref);
                    progress = true;
                } else {
                    index = Lists.binarySearch(resolved, (ToIntFunction<SymbolicRef>) candidate -> candidate.getName().compareTo(target));
                    if (index >= 0) {
                        SymbolicRef resolvedRef = (SymbolicRef)resolved.get(index);
                        symref.setTarget(resolvedRef, resolvedRef.getObjectId());
                        insertSorted(symref, resolved);
                        remaining.remove(symref);
                        progress = true;
                    }
                }
            }

            // A round with no progress means the rest target unknown names or each other in a
            // cycle.
            if (!progress) {
                break;
            }
        }

        // Leftovers are sorted by name so linkSymbolics visits them in a stable order.
        pending.addAll(Lists.sorted(remaining, Comparator.comparing(GitRef::getName)));
    }

    /**
     * Keeps the list sorted by name; a negative index encodes the insertion point as -(point + 1),
     * so -3 inserts at position 2.
     */
    private static void insertSorted(@NotNull SymbolicRef symref, @NotNull List list) {
        int index = Lists.binarySearch(list, (ToIntFunction<SymbolicRef>) candidate -> candidate.getName().compareTo(symref.getName()));
        // The same name must not already be in the list; a duplicate fails here.
        Preconditions.checkState(index < 0);
        list.add(-(index + 1), symref);
    }

    /**
     * Lines that cannot be parsed go to broken as raw text, and a missing file gives an empty
     * list; the result is sorted by name.
     */
    private static List readPackedRefs(@NotNull Path file, @NotNull List broken) throws IOException, RefException {
        ArrayList refs = new ArrayList();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
            IdRef previous = null;
            boolean fullyPeeled = false;
            boolean sorted = false;
            boolean headerSeen = false;

            // Lines are "<hex id> <name>", "^<hex id>" peeled lines, or "#" comments, of which
            // only the first pack-refs header is read.
            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.charAt(0) == '#') {
                    if (!headerSeen && line.startsWith("# pack-refs with:")) {
                        // Traits are split on single spaces; only "fully-peeled" and "sorted"
                        // change state.
                        for (String trait : line.substring("# pack-refs with:".length()).trim().split(" ")) {
                            if ("fully-peeled".equals(trait)) {
                                fullyPeeled = true;
                            } else if (!"peeled".equals(trait) && "sorted".equals(trait)) {
                                sorted = true;
                            }
                        }

                        headerSeen = true;
                    }
                } else if (line.charAt(0) == '^') {
                    // peeled id of the preceding ref
                    if (previous == null) {
                        // A peeled line before any ref has nothing to attach to.
                        broken.add(line);
                    } else {
                        ObjectKey peeledId = ObjectKeys.parseHex(line.substring(1));
                        // previous is always the last element added, since only refs.add updates
                        // it, so replacing the last entry targets the right ref.
                        refs.set(refs.size() - 1, IdRef.withPeeledId(previous.getName(), previous.getObjectId(), peeledId));
                    }
                } else {
                    int space = line.indexOf(32);
                    if (space < 0) {
                        broken.add(line);
                    } else {
                        ObjectKey id;
                        try {
                            id = ObjectKeys.parseHex(line.substring(0, space));
                        } catch (LookupException e) {
                            broken.add(line);
                            continue;
                        }

                        // The fully-peeled flag from the header is applied to every ref parsed
                        // after it.
                        IdRef ref = IdRef.of(line.substring(space + 1, line.length()), id, fullyPeeled);
                        // A single descending pair clears the sorted trait, so a wrong header
                        // cannot leave the list unsorted.
                        if (previous != null && previous.getName().compareTo(ref.getName()) > 0) {
                            sorted = false;
                        }

                        refs.add(ref);
                        previous = ref;
                    }
                }
            }

            if (!sorted) {
                refs.sort(REF_NAME_ORDER);
            }
        } catch (NoSuchFileException e) {
            // no packed-refs file
        }

        return refs;
    }

    // on equal names the entry of the second list wins
    private static List mergeSorted(List older, List newer) {
        ArrayList merged = new ArrayList(older.size() + newer.size());
        int i = 0;
        int j = 0;

        // Linear merge of two name-sorted lists; older [a, c] with newer [b, c'] gives [a, b, c'].
        while (i < older.size() && j < newer.size()) {
            IdRef newRef = (IdRef)newer.get(j);
            IdRef oldRef = (IdRef)older.get(i);
            int cmp = newRef.getName().compareTo(oldRef.getName());
            if (cmp < 0) {
                merged.add(newRef);
                ++j;
            } else if (cmp > 0) {
                merged.add(oldRef);
                ++i;
            } else {
                merged.add(newRef);
                ++j;
                ++i;
            }
        }

        merged.addAll(older.subList(i, older.size()));
        merged.addAll(newer.subList(j, newer.size()));
        return merged;
    }

    private static List excludeNames(List refs, List names) {
        // With no names to drop the same list instance is returned, not a copy.
        if (names.isEmpty()) {
            return refs;
        } else {
            HashSet excluded = new HashSet(names);
            ArrayList result = new ArrayList(refs.size());
            Iterator iterator = refs.iterator();

            while(iterator.hasNext()) {
                IdRef ref = (IdRef)iterator.next();
                if (!excluded.contains(ref.getName())) {
                    result.add(ref);
                }
            }

            return result;
        }
    }

    /**
     * Layout from position: 40-character old id, space, 40-character new id, space, identity with
     * time, then a tab and the message up to the line end. The reported error position is one past
     * the offending byte, since position was already incremented.
     */
    private static IdChange parseReflogEntry(byte[] content, int position, boolean parseTime) throws LookupException {
        ObjectKey oldId = ObjectKeys.parse(content, position);
        position += 40;
        if (content[position++] != 32) {
            throw new LookupException("Invalid reflog entry at position " + position);
        } else {
            ObjectKey newId = ObjectKeys.parse(content, position);
            position += 40;
            if (content[position++] != 32) {
                throw new LookupException("Invalid reflog entry at position " + position);
            } else {
                // Without parseTime the identity is not parsed and the time is -1.
                long time = parseTime ? ByteParsing.parseIdent(content, position).getTime().getTime() : -1L;
                int tab = ByteParsing.indexOf(content, position, '\t');
                String message;
                if (tab >= content.length) {
                    message = "";
                } else {
                    int lineEnd = ByteParsing.nextNewline(content, tab);
                    if (lineEnd > tab) {
                        message = ByteParsing.decode(content, tab, lineEnd - 1);
                    } else {
                        message = "";
                    }
                }

                // IdChange takes the new id before the old one.
                return new IdChange(newId, oldId, message, time);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, and the erased cast never checks,
        // so the original throwable propagates while the return type lets callers write "throw".
        throw (T) thrown;
    }
}
