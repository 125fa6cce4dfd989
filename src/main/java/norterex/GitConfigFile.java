/*
 * Models one git config file as a link in a chain, each file pointing to a parent that holds less
 * specific settings. The static factories build chains of repository config over user config over
 * system config over the ALLUSERSPROFILE Git/config file, with the most specific file at the head.
 * Single-value lookups walk from the head through each parent so the first file defining a key
 * wins, while list lookups gather entries from every file. Each file keeps its own parsed state,
 * filled by load or by refreshCache from a cache keyed on path, or changed by the setters, and
 * save writes back only that file's state.
 */
package norterex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitConfigFile extends ConfigBase implements GitConfig2 {
    private static final Logger log = LoggerFactory.getLogger("norterex.core.config.cache");
    private final Path path;
    private final Path gitDir;
    /**
     * Passed to ParsedConfig.parse; every factory here sets it to false.
     */
    private final boolean lenient;
    @Nullable
    private final GitConfigFile parent;
    /**
     * Set only by open, from the repository directory; the head's scope is applied to every file
     * in the chain by its queries.
     */
    @Nullable
    private final GitDirectory scope;
    /**
     * Starts as the ParsedConfig.EMPTY sentinel, which ensureLoaded tests by identity; replaced by
     * load2, by refreshCache with a cached state, and by each setter.
     */
    private ParsedConfig state;

    /**
     * Builds a single link with the user home as base directory, without loading it.
     */
    @NotNull
    public static GitConfigFile create(@NotNull Path path, @NotNull ConfigScope2 cs, @Nullable GitConfigFile parent, @Nullable GitDirectory scope) {
        return new GitConfigFile(path, cs.getUserHome().toPath(), parent, scope, false);
    }

    /**
     * Returns null when ALLUSERSPROFILE is unset; otherwise points at its Git/config file, whether
     * or not that file exists, with no parent.
     */
    @Nullable
    public static GitConfigFile openFor(ConfigScope2 cs) {
        String envAllUsersDir = System.getenv("ALLUSERSPROFILE");

        Path repoDir = cs.getUserHome().toPath();
        if (envAllUsersDir == null) {
            return null;
        }

        Path windowsPath = Paths.get(envAllUsersDir).resolve("Git/config");
        return new GitConfigFile(windowsPath, repoDir, null, null, false);
    }

    /**
     * Returns null when FileUtil.toPath yields no system config path, which drops this level from
     * the chain; otherwise wraps that path above parent.
     */
    @Nullable
    public static GitConfigFile loadOptional(@Nullable GitConfigFile parent, ConfigScope2 cs) {
        Path path = FileUtil.toPath(cs.getSystemConfig());
        if (path == null) {
            return null;
        } else {
            return new GitConfigFile(path, cs.getUserHome().toPath(), parent, null, false);
        }
    }

    /**
     * When the XDG git config file exists it becomes a link above parent, and ~/.gitconfig then
     * sits above it; ~/.gitconfig is also used, existing or not, when there is no XDG file, so the
     * result is never null. Example: only the XDG file present returns that file; both present
     * returns ~/.gitconfig with the XDG file as its parent.
     */
    @NotNull
    public static GitConfigFile loadForRepository(@Nullable GitConfigFile parent, ConfigScope2 cs) {
        Path repoDir = cs.getUserHome().toPath();
        Path xdgPath = resolveXdgPath("config");
        GitConfigFile grandChild = null;
        if (Files.isRegularFile(xdgPath)) {
            grandChild = new GitConfigFile(xdgPath, repoDir, parent, null, false);
            parent = grandChild;
        }

        Path dotFile = repoDir.resolve(".gitconfig");
        if (Files.isRegularFile(dotFile) || grandChild == null) {
            grandChild = new GitConfigFile(dotFile, repoDir, parent, null, false);
        }

        return grandChild;
    }

    /**
     * Chains user config over the system config over the ALLUSERSPROFILE file, leaving out either
     * lower level when its factory returns null.
     */
    @NotNull
    public static GitConfigFile openDefault(ConfigScope2 cs) {
        return loadForRepository(loadOptional(openFor(cs), cs), cs);
    }

    /**
     * Puts dir/config at the head above the default chain, with dir as the scope for every lookup;
     * nothing is loaded yet.
     */
    @NotNull
    public static GitConfigFile open(@NotNull Path dir, @NotNull ConfigScope2 cs) {
        return new GitConfigFile(dir.resolve("config"), cs.getUserHome().toPath(), openDefault(cs), GitDirectory.of(dir), false);
    }

    /**
     * This and the next two factories differ from the builders they call only in loading the
     * resulting chain through loadChain.
     */
    @NotNull
    public static GitConfigFile loadUserWith(@Nullable GitConfigFile parent, ConfigScope2 cs) {
        return loadChain(loadForRepository(parent, cs));
    }

    @NotNull
    public static GitConfigFile openSystem(ConfigScope2 cs) {
        return loadChain(openDefault(cs));
    }

    @NotNull
    public static GitConfigFile openRepo(@NotNull Path dir, @NotNull ConfigScope2 cs) {
        return loadChain(open(dir, cs));
    }

    /**
     * Walks from root through its parents and returns the path of the first file holding a
     * matching entry, judged with root's scope for every file, or null if none has one.
     */
    @Nullable
    public static Path findSourcePath(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull GitConfigFile root) {
        for(GitConfigFile cur = root; cur != null; cur = cur.parent) {
            if (cur.state.findEntry(section, subsection, name, root.scope) != null) {
                return cur.path;
            }
        }

        return null;
    }

    /**
     * XDG_CONFIG_HOME wins; otherwise the .config directory under the user.home property is used,
     * and git/ plus the suffix is resolved under it.
     */
    @NotNull
    public static Path resolveXdgPath(@NotNull String suffix) {
        String dir = System.getenv("XDG_CONFIG_HOME");
        if (dir == null) {
            dir = Strings.withTrailing(System.getProperty("user.home"), '/') + ".config";
        }

        return FileUtil.resolve(dir, "git/" + suffix);
    }

    // Reuses cached parsed state for every file in the chain whose fingerprint is unchanged, otherwise rereads it.
    static void refreshCache(@NotNull GitConfigFile head, @NotNull ConfigCache cache) {
        GitConfigFile cur;
        for(cur = head; cur != null; cur = cur.parent) {
            // A failed fingerprint leaves this null, which forces a reread whenever the cached
            // entry has a fingerprint, and the reread state is then not cached; a missing file
            // yields zero, which is cached like any other fingerprint.
            BigInteger fingerprint = null;

            ConfigCacheEntry entry = cache.get(cur.path);
            try {
                fingerprint = fingerprint(cur.path);
            } catch (IOException e) {
                log.info("Can't determine timestamp for '" + cur.path + "' -- rereading now. Details: " + e.getMessage());
            }

            if (entry == null || !Objects.equals(entry.fingerprint, fingerprint)) {
                // load2 parses only this file; parents are handled by later turns of the loop.
                cur.load2();
                if (fingerprint != null) {
                    cache.put(cur.path, new ConfigCacheEntry(cur.state, fingerprint));
                }
            } else {
                // The same state object is now referenced by the cache and by this file, and by
                // any other chain that reads the same path.
                cur.state = entry.state;
            }
        }

    }

    /**
     * Every instance starts with EMPTY state; parsing happens only through load, ensureLoaded or
     * refreshCache.
     */
    private GitConfigFile(@NotNull Path path, @NotNull Path gitDir, @Nullable GitConfigFile parent, @Nullable GitDirectory scope, boolean lenient) {
        super(path.toString());
        this.state = ParsedConfig.EMPTY;
        this.parent = parent;
        this.path = path;
        this.gitDir = gitDir;
        this.scope = scope;
        this.lenient = lenient;
    }

    /**
     * True as soon as any file in the chain reports the section under this head's scope;
     * hasSubsection and hasValue follow the same pattern.
     */
    @Override
    public boolean hasSection(@NotNull String section) {
        for(GitConfigFile cur = this; cur != null; cur = cur.parent) {
            if (cur.state.hasSection(section, this.scope)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unions subsection names from every file in the chain, so a name found in several files
     * appears once.
     */
    @Override
    @NotNull
    public Set getSubsections(@NotNull String section) {
        Set<String> grandChild = new HashSet<>();

        for(GitConfigFile cur = this; cur != null; cur = cur.parent) {
            grandChild.addAll(cur.state.getSubsections(section, this.scope));
        }

        return grandChild;
    }

    @Override
    public boolean hasSubsection(@NotNull String section, @Nullable String subsection) {
        for(GitConfigFile cur = this; cur != null; cur = cur.parent) {
            if (cur.state.hasSubsection(section, subsection, this.scope)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasValue(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        for(GitConfigFile cur = this; cur != null; cur = cur.parent) {
            if (cur.state.hasEntry(section, subsection, name, this.scope)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This and the following mutators change only this file's state, never a parent's, so a value
     * set on a repository config shadows the user or system files without altering them.
     */
    @Override
    public void setBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean value) {
        state = ParsedConfig.withValue(state, section, subsection, name, Boolean.toString(value));
    }

    @Override
    public void setString(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull String value) {
        this.state = ParsedConfig.withValue(this.state, section, subsection, name, value);
    }

    /**
     * Unsetting is expressed as replacing the values with an empty list.
     */
    @Override
    public void unset(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        state = ParsedConfig.withValues(state, section, subsection, name, Collections.emptyList());
    }

    @Override
    public void removeSection(@NotNull String section, @Nullable String subsection) {
        state = ParsedConfig.withoutSection(state, section, subsection);
    }

    @Override
    public void setList(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull List list) {
        state = ParsedConfig.withValues(state, section, subsection, name, list);
    }

    /**
     * Visits this file's entries first, then each ancestor's, reporting with every entry the path
     * of the file it came from; all files are filtered by this head's scope.
     */
    @Override
    public void forEachEntry(@NotNull final ConfigEntryVisitor visitor) {
        if (this.state == null) {
            return;
        }

        for (GitConfigFile cur = this; cur != null; cur = cur.parent) {
            final GitConfigFile finalCur = cur;
            cur.state.forEach(scope, (section, subsection, name, value) -> visitor.process(section, subsection, name, value, finalCur.path));
        }

    }

    @Override
    @NotNull
    public Path getPath() {
        return this.path;
    }

    /**
     * Loads parents first by recursion, so the farthest ancestor is parsed before the head; a
     * failure stops before this file is read.
     */
    @Override
    public void load() {
        if (this.parent != null) {
            this.parent.load();
        }

        this.load2();
    }

    /**
     * Writes only this file's state. A lock failure becomes a ConfigException2 whose details carry
     * the cause, prefixed with No such file: when the path is missing; a write failure releases
     * the lock before rethrowing.
     */
    @Override
    public void save() throws ConfigException2 {
        LockFile configLock;
        try {
            configLock = LockFile.acquire(path);
        } catch (IOException e) {
            String error = e.getMessage();
            if (e instanceof NoSuchFileException) {
                error = "No such file: " + error;
            }

            throw ConfigException2.withDetails("Failed to write '" + path.toString() + "'", "The lock-file could not be acquired due to following reason:\n\n" + error, e);
        }

        try {
            configLock.write(ParsedConfig.serialize(this.state));
        } catch (IOException e) {
            configLock.unlock();
            throw ConfigException2.forLocation(path.toString(), (Integer) null, (Throwable) e);
        }
    }

    /**
     * Reflects whether the state holds anything, not whether load has run.
     */
    @Override
    public boolean isLoaded() {
        return !this.state.isEmpty();
    }

    /**
     * Compares only the two files' own states, ignoring parents; other must be a GitConfigFile or
     * the cast throws.
     */
    @Override
    public boolean isEquivalent(@NotNull GitConfig2 other) {
        return this.state.contentEquals(((GitConfigFile) other).state);
    }

    /**
     * Returns the entry from the nearest file that has one, so the head overrides its ancestors.
     */
    @Override
    @Nullable
    protected ConfigEntry findEntry(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        for(GitConfigFile cur = this; cur != null; cur = cur.parent) {
            ConfigEntry found = cur.state.findEntry(section, subsection, name, this.scope);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Each ancestor's entries are inserted at the front, so the result runs from the farthest
     * ancestor to the head: system [a], user [b], repo [c] gives [a, b, c].
     */
    @Override
    @NotNull
    protected List findEntries(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        List<ConfigEntry> grandChild = new ArrayList<>();

        for(GitConfigFile cur = this; cur != null; cur = cur.parent) {
            grandChild.addAll(0, cur.state.findEntries(section, subsection, name, this.scope));
        }

        return grandChild;
    }

    /**
     * Tests the EMPTY sentinel by identity and, when still unread, loads the whole parent chain,
     * not just this file.
     */
    public void ensureLoaded() {
        if (this.state == ParsedConfig.EMPTY) {
            this.load();
        }

    }

    @SneakyThrows
    private void load2() {
        if (log.isDebugEnabled()) {
            StringWriter writer = new StringWriter();
            (new Exception()).printStackTrace(new PrintWriter(writer));
            log.debug("Load state for '" + this.path + "' [" + writer.toString().replace("\r\n", "\n").replace("\n", " ").replace("\t", " ") + "]");
        }

        try {
            this.state = ParsedConfig.parse(FileConfigSource.create(this.path, this.gitDir), this.lenient);
        } catch (IOException e) {
            throw ConfigException2.forLocation(this.path.toString(), (Integer) null, (Throwable) e);
        }
    }

    // SHA-1 over modification time and size; zero if the file does not exist.
    @NotNull
    private static BigInteger fingerprint(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalTimestampException(e);
        }

        try {
            // Each value is fed as its minimal two's-complement bytes, e.g. a size of 1 adds the
            // single byte 1, and the final digest bytes are read as a signed number, so
            // fingerprints may be negative. Only a missing file short-circuits to zero; other I/O
            // errors reach the caller.
            digest.update(BigInteger.valueOf(Files.getLastModifiedTime(file).toMillis()).toByteArray());
            digest.update(BigInteger.valueOf(Files.size(file)).toByteArray());
        } catch (NoSuchFileException e) {
            return BigInteger.ZERO;
        }

        return new BigInteger(digest.digest());
    }

    /**
     * Loads the whole chain through load and returns the same head so the factories can return it
     * directly.
     */
    private static GitConfigFile loadChain(GitConfigFile file) {
        file.load();
        return file;
    }
}
