/*
 * Builds a stack of gitignore-style rule files and answers whether a worktree path is ignored. The
 * global file and info/exclude are added first, at the root. Per-directory ".gitignore" files come
 * through the base class, which calls createSource. Each file's rules are read on first use and
 * stored in reverse order. matches then asks the files from the most recently added down, so later
 * files override earlier ones. finish clears the stack.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitIgnoreRules extends AttributeFileStack {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.status.ignore");

    // Marker list: a rules file holding exactly this list is skipped when matching.
    private static final List<IgnoreRule> EMPTY = new ArrayList<IgnoreRule>();

    @NotNull
    public static GitIgnoreRules create(@NotNull Path worktreePath, @NotNull Path gitDirPath, @Nullable Path globalPath, boolean ignoreCase) {
        // Global goes in before info/exclude, so exclude sits higher in the stack and is consulted
        // first.
        final GitIgnoreRules result = new GitIgnoreRules(worktreePath, ignoreCase);
        result.addRulesFile(globalPath, IgnoreSource.GLOBAL, ignoreCase);
        result.addRulesFile(gitDirPath.resolve("info/exclude"), IgnoreSource.EXCLUDE, ignoreCase);
        return result;
    }

    @Nullable
    public static GitIgnoreRules createSparse(@NotNull Path worktreePath, @NotNull Path gitDirPath,
                                              boolean isSparse, boolean ignoreCase) {
        // Returns null when the checkout is not sparse, so callers must handle a missing rule set.
        if (!isSparse) {
            return null;
        }
        GitIgnoreRules result = new GitIgnoreRules(worktreePath, ignoreCase);
        result.addRulesFile(gitDirPath.resolve("info/sparse-checkout"), IgnoreSource.EXCLUDE, ignoreCase);
        return result;
    }

    /**
     * Reads the stream line by line and keeps every rule that parses to a non-null IgnoreRule.
     */
    @NotNull
    public static List<IgnoreRule> parse(InputStream input, boolean ignoreCase) throws IOException {
        final List<IgnoreRule> rules = new ArrayList<IgnoreRule>();
        try (BufferedReader reader = StreamUtil.newReader(input)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    final IgnoreRule rule = IgnoreRule.parse(line, ignoreCase);
                    if (rule != null) {
                        rules.add(rule);
                    }
                } catch (RepoException e) {
                    // A malformed line is logged and skipped rather than failing the whole file.
                    LOG.warn(e.getMessage());
                }
            }
        }
        return rules;
    }

    private GitIgnoreRules(@NotNull Path worktreePath, boolean ignoreCase) {
        super(worktreePath, ignoreCase, ".gitignore");
    }

    @Override
    protected IgnoreRulesFile createSource(@NotNull Path path, @NotNull FilePathSpec basePath, boolean isCaseSensitive) {
        // Per-directory files are tagged LOCAL and start with null rules, so nothing is read until
        // matching first needs them.
        return new IgnoreRulesFile(path, basePath, null, IgnoreSource.LOCAL, isCaseSensitive);
    }

    /**
     * Checks each non-empty segment of the path chain. The first rules file with an opinion
     * settles that segment: IGNORED returns true at once, and UNIGNORED moves on to the next
     * segment.
     */
    public boolean matches(@NotNull FilePathSpec file, boolean isCaseSensitive) throws IOException {
        final List<FilePathSpec> segments = PathUtils.getPathChain(file);
        for (FilePathSpec segment: segments) {
            if (!segment.isEmpty()) {
                // Only the full path itself uses the caller's case flag. Parent segments are
                // always matched case-sensitively.
                final boolean matchCase = segment.equals(file);
                // The innermost rules file with a matching rule decides.
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    final IgnoreResult result = match((IgnoreRulesFile) nodes.get(i), segment, !matchCase || isCaseSensitive, null);
                    if (result == null) {
                        continue;
                    }
                    if (result == IgnoreResult.IGNORED) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    @Nullable
    public IgnoreResult match(@NotNull IgnoreRulesFile rules, @NotNull FilePathSpec file, boolean isCaseSensitive, @Nullable MatchConsumer<IgnoreRule> consumer) throws IOException {
        // Identity check against the shared marker, so a file already known to be empty is skipped
        // without reading. On the very first call rules is still null, so the file gets read.
        if (rules.rules == EMPTY) {
            return null;
        }
        final FilePathSpec path = file.relativeTo(rules.basePath);
        // A null or empty relative path means the file is not below this rules file's base, or is
        // the base itself. Either way it has no verdict here.
        if (path == null || path.isEmpty()) {
            return null;
        }
        String pathText = path.getPath();
        if (rules.ignoreCase) {
            pathText = path.normalized().getPath();
        }
        for (IgnoreRule rule: rules.getRules()) {
            if (rule.matches(pathText, isCaseSensitive)) {
                if (consumer != null) {
                    consumer.accept(rule);
                }
                // Because rules are reversed, the first hit is the last matching line in the file,
                // and a "!" rule decides UNIGNORED.
                return rule.isNegated() ? IgnoreResult.UNIGNORED : IgnoreResult.IGNORED;
            }
        }
        return null;
    }

    public void finish() {
        if (nodes.isEmpty()) {
            return;
        }
        // Requires the top of the stack not to be a per-directory LOCAL file before dropping all
        // nodes, global and exclude included.
        Preconditions.check(((IgnoreRulesFile) nodes.get(nodes.size() - 1)).source != IgnoreSource.LOCAL);
        nodes.clear();
    }

    private void addRulesFile(@Nullable Path path, @NotNull IgnoreSource source, boolean isCaseSensitive) {
        // A null, missing or non-regular path is silently ignored, so the stack only holds real
        // files.
        if (path == null || !Files.isRegularFile(path)) {
            return;
        }
        addNode(new IgnoreRulesFile(path, FilePathSpec.ROOT, null, source, isCaseSensitive));
    }

    private static List<IgnoreRule> readRules(Path path, boolean isCaseSensitive) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return parse(input, isCaseSensitive);
        }
    }

    static final class IgnoreRulesFile extends AttributeSource {
        @Nullable
        private List<IgnoreRule> rules;
        final FilePathSpec basePath;
        final IgnoreSource source;
        final boolean ignoreCase;

        IgnoreRulesFile(@NotNull Path path, @NotNull FilePathSpec basePath, @Nullable List<IgnoreRule> rules, @NotNull IgnoreSource source, boolean ignoreCase) {
            super(path, basePath, ignoreCase);
            this.rules = rules;
            this.basePath = basePath;
            this.source = source;
            this.ignoreCase = ignoreCase;
        }

        List<IgnoreRule> getRules() throws IOException {
            if (rules == null) {
                final List<IgnoreRule> read = readRules(getPath(), ignoreCase);
                // For lines "a" then "!a" the stored list is ["!a", "a"], so "!a" is tried first.
                // A file with no rules gets the EMPTY marker.
                rules = read.isEmpty() ? EMPTY : Lists.reverse(read);
            }
            return rules;
        }
    }
}
