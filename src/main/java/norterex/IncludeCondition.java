/*
 * Decides whether a conditional include applies to a repository. parse picks a subclass from the
 * expression's prefix, and both subclasses compile their glob through the shared toPattern into a
 * regex matched against either the repository path or its current branch.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class IncludeCondition {
    public abstract boolean matches(@NotNull GitDirectory directory);

    /**
     * Unknown prefixes and a null expression yield null. gitdir/i: is not caught by the gitdir:
     * test because its seventh character is a slash, not a colon.
     */
    @Nullable
    public static IncludeCondition parse(@Nullable String expr, @NotNull Path configPath, @NotNull Path norterexBaseDir) throws ConfigException2 {
        if (expr == null) {
            return null;
        } else {
            if (expr.startsWith("gitdir:")) {
                expr = expr.substring("gitdir:".length()).trim();
                return GitDirCondition.create(expr, configPath, norterexBaseDir, false);
            } else if (expr.startsWith("gitdir/i:")) {
                expr = expr.substring("gitdir/i:".length()).trim();
                return GitDirCondition.create(expr, configPath, norterexBaseDir, true);
            } else if (expr.startsWith("onbranch:")) {
                expr = expr.substring("onbranch:".length()).trim();
                return OnBranchCondition.create(expr);
            } else {
                return null;
            }
        }
    }

    /**
     * Uses forward slashes on every platform so patterns can treat / as the only separator.
     */
    @NotNull
    private static String normalizePath(@NotNull Path p) {
        return p.toString().replace(File.separatorChar, '/');
    }

    @NotNull
    private static Pattern toPattern(@NotNull String glob, boolean ignoreCase) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && glob.startsWith("**/", i)) {
                re.append("(?:.*/)?");
                i += 2;
            } else if (c == '*' && glob.startsWith("**", i)) {
                re.append(".*");
                i++;
            } else if (c == '*') {
                re.append("[^/]*");
            } else if (c == '?') {
                re.append("[^/]");
            } else if (c == '[' && glob.indexOf(']', i + 2) > 0) {
                int end = glob.indexOf(']', i + 2);
                String set = glob.substring(i + 1, end).replace("\\", "\\\\");
                re.append('[').append(set.startsWith("!") ? "^" + set.substring(1) : set).append(']');
                i = end;
            } else if (c == '\\' && i + 1 < glob.length()) {
                re.append(Pattern.quote(String.valueOf(glob.charAt(++i))));
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }

    static final class GitDirCondition extends IncludeCondition {
        private final Pattern pattern;

        @NotNull
        static GitDirCondition create(@NotNull String expr, @NotNull Path configPath, @NotNull Path userHome, boolean ignoreCase) {
            String glob = expr.replace(File.separatorChar, '/');
            if (glob.startsWith("~/")) {
                glob = normalizePath(userHome) + glob.substring(1);
            } else if (glob.startsWith("./")) {
                Path dir = configPath.toAbsolutePath().getParent();
                glob = (dir != null ? normalizePath(dir) : "") + glob.substring(1);
            }
            if (!glob.startsWith("/") && !(glob.length() > 1 && glob.charAt(1) == ':')) {
                glob = "**/" + glob;
            }
            if (glob.endsWith("/")) {
                glob += "**";
            }
            return new GitDirCondition(toPattern(glob, ignoreCase));
        }

        private GitDirCondition(@NotNull Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean matches(@NotNull GitDirectory directory) {
            Path path = directory.getPath();
            if (pattern.matcher(normalizePath(path)).matches()) {
                return true;
            }
            try {
                return pattern.matcher(normalizePath(path.toRealPath())).matches();
            } catch (IOException e) {
                return false;
            }
        }
    }

    static final class OnBranchCondition extends IncludeCondition {
        private final Pattern pattern;

        @NotNull
        static OnBranchCondition create(@NotNull String expr) {
            return new OnBranchCondition(toPattern(expr.endsWith("/") ? expr + "**" : expr, false));
        }

        private OnBranchCondition(@NotNull Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean matches(@NotNull GitDirectory directory) {
            String branch = directory.getCurrentBranch();
            return branch != null && pattern.matcher(branch).matches();
        }
    }
}
