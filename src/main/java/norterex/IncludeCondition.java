package norterex;

import java.io.File;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class IncludeCondition {
    public abstract boolean matches(@NotNull GitDirectory directory);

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

    @NotNull
    private static String normalizePath(@NotNull Path p) {
        String result = p.toString().replace(File.separatorChar, '/');
        return result;
    }
}
