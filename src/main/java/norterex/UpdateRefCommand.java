/*
 * Changes refs by running update-ref or symbolic-ref with full ref names. A ref can be pointed at
 * an object id or at another ref, or deleted. A reflog message is added only when one is given.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateRefCommand extends RepoGitCommand {
    public UpdateRefCommand(@NotNull RepoContext context, @NotNull ProcessRunner runner) {
        super(context, runner);
    }

    public void updateRef(@NotNull Ref2 ref, @NotNull ObjectKey id, @Nullable String message, @NotNull OutputHandler handler) throws RepoException {
        ProcessContext2 command = new ProcessContext2("update-ref");
        // The -m pair is added before the ref names, so the positional arguments stay last.
        if (message != null) {
            command.add("-m");
            command.add(message);
        }

        command.add(ref.getFullName());
        // The new value is given as the id's name string, after the ref it updates.
        command.add(id.getName());
        this.run(command, handler);
    }

    public void updateSymbolicRef(@NotNull Ref2 ref, @NotNull Ref2 target, @Nullable String message, @NotNull OutputHandler handler) throws RepoException {
        ProcessContext2 command = new ProcessContext2("symbolic-ref");
        if (message != null) {
            command.add("-m");
            command.add(message);
        }

        command.add(ref.getFullName());
        // The target is written by full name, so the ref holds another ref's name rather than an
        // object id.
        command.add(target.getFullName());
        this.run(command, handler);
    }

    public void deleteRef(@NotNull Ref2 ref, @NotNull OutputHandler handler) throws RepoException {
        ProcessContext2 command = new ProcessContext2("update-ref");
        // Deletion takes no message and no expected old value, only -d and the ref name.
        command.add("-d");
        command.add(ref.getFullName());
        this.run(command, handler);
    }
}
