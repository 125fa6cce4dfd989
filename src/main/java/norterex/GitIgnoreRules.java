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

public class GitIgnoreRules extends AttributeFileStack<IgnoreRule, MatchConsumer> {

    private static final AppLogger LOG = AppLoggers.getLogger("norterex.status.ignore");

    // Marker list: a rules file holding exactly this list is skipped when matching.
    private static final List<IgnoreRule> EMPTY = new ArrayList<IgnoreRule>();

    @NotNull
    public static GitIgnoreRules create(@NotNull Path worktreePath, @NotNull Path gitDirPath, @Nullable Path globalPath, boolean ignoreCase) {
        final GitIgnoreRules result = new GitIgnoreRules(worktreePath, ignoreCase);
        result.addRulesFile(globalPath, IgnoreSource.GLOBAL, ignoreCase);
        result.addRulesFile(gitDirPath.resolve("info/exclude"), IgnoreSource.EXCLUDE, ignoreCase);
        return result;
    }

    @Nullable
    public static GitIgnoreRules createSparse(@NotNull Path worktreePath, @NotNull Path gitDirPath,
                                              boolean isSparse, boolean ignoreCase) {
        if (!isSparse) {
            return null;
        }
        GitIgnoreRules result = new GitIgnoreRules(worktreePath, ignoreCase);
        result.addRulesFile(gitDirPath.resolve("info/sparse-checkout"), IgnoreSource.EXCLUDE, ignoreCase);
        return result;
    }

    @NotNull
    public static List<IgnoreRule> parse(InputStream input, boolean ignoreCase) throws IOException {
        final List<IgnoreRule> rules = new ArrayList<IgnoreRule>();
        try (BufferedReader reader = IoUtils.newReader(input)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    final IgnoreRule rule = IgnoreRule.parse(line, ignoreCase);
                    if (rule != null) {
                        rules.add(rule);
                    }
                } catch (RepoException e) {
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
    protected IgnoreRulesFile createLocalRules(@NotNull Path path, @NotNull RelPath basePath, boolean isCaseSensitive) {
        return new IgnoreRulesFile(path, basePath, null, IgnoreSource.LOCAL, isCaseSensitive);
    }

    public boolean isIgnored(@NotNull RelPath file, boolean isCaseSensitive) throws IOException {
        final List<RelPath> segments = PathUtils.getPathChain(file);
        for (RelPath segment: segments) {
            if (!segment.isRoot()) {
                final boolean matchCase = segment.equals(file);
                // The innermost rules file with a matching rule decides.
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    final IgnoreResult result = match(nodes.get(i), segment, !matchCase || isCaseSensitive, null);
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
    public IgnoreResult match(@NotNull IgnoreRulesFile rules, @NotNull RelPath file, boolean isCaseSensitive, @Nullable MatchConsumer<IgnoreRule> consumer) throws IOException {
        if (rules.rules == EMPTY) {
            return null;
        }
        final RelPath path = file.relativeTo(rules.basePath);
        if (path == null || path.isRoot()) {
            return null;
        }
        String pathText = path.getPath();
        if (rules.ignoreCase) {
            pathText = PathStrings.normalize(pathText);
        }
        for (IgnoreRule rule: rules.getRules()) {
            if (rule.matches(pathText, isCaseSensitive)) {
                if (consumer != null) {
                    consumer.accept(rule);
                }
                return rule.isNegated() ? IgnoreResult.UNIGNORED : IgnoreResult.IGNORED;
            }
        }
        return null;
    }

    public void clear() {
        if (nodes.isEmpty()) {
            return;
        }
        Checks.check(nodes.get(nodes.size() - 1).source != IgnoreSource.LOCAL);
        nodes.clear();
    }

    private void addRulesFile(@Nullable Path path, @NotNull IgnoreSource source, boolean isCaseSensitive) {
        if (path == null || !Files.isRegularFile(path)) {
            return;
        }
        addNode(new IgnoreRulesFile(path, RelPath.ROOT, null, source, isCaseSensitive));
    }

    private static List<IgnoreRule> readRules(Path path, boolean isCaseSensitive) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return parse(input, isCaseSensitive);
        }
    }

}
