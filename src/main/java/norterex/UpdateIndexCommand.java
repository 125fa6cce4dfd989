/*
 * Builds update-index command lines and runs them through the inherited run helpers. It can write
 * one index entry from a mode, object id and path, refresh the index, or toggle the
 * assume-unchanged and skip-worktree flags for a list of files.
 */
package norterex;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UpdateIndexCommand extends RepoGitCommand {
    public UpdateIndexCommand(@NotNull RepoContext context, @NotNull ProcessRunner runner) {
        super(context, runner);
    }

    /**
     * Only regular and executable modes are accepted: REGULAR_FILE maps to 644 and EXECUTABLE_FILE
     * to 755. Any other mode throws before a command is built, so nothing runs.
     */
    public void runCacheInfo(FilePathSpec spec, FileMode2 mode, ObjectKey id, boolean add, OutputHandler handler) throws RepoException {
        String modeBits;
        if (mode == FileMode2.REGULAR_FILE) {
            modeBits = "644";
        } else {
            if (mode != FileMode2.EXECUTABLE_FILE) {
                throw new RepoException("Can't runCacheInfo for mode '" + mode + "'");
            }

            modeBits = "755";
        }

        ProcessContext2 command = new ProcessContext2("update-index");
        if (add) {
            // --add must come before --cacheinfo so the entry can be created when the path is not
            // yet in the index.
            command.add("--add");
        }

        command.add("--cacheinfo");
        command.add(modeBits);
        command.add(id.getName());
        command.add((getRelativePath(getFile(spec))).replace(File.separatorChar, '/'));
        run(command, handler);
    }

    public void refreshIndex(boolean ignoreSubmodules, boolean forceWriteIndex) throws RepoException {
        this.refreshIndexWith(ignoreSubmodules, forceWriteIndex, OutputHandler.DEFAULT);
    }

    public void refreshIndexWith(boolean ignoreSubmodules, boolean forceWriteIndex, OutputHandler handler) throws RepoException {
        ProcessContext2 command = new ProcessContext2("update-index");
        if (ignoreSubmodules) {
            command.add("--ignore-submodules");
        }

        if (forceWriteIndex) {
            command.add("--force-write-index");
        }

        command.add("--refresh");
        // A null line listener means output lines only reach the handler.
        this.runWithListener(command, handler, (LineListener)null);
    }

    public void setAssumeUnchanged(List files, boolean assumeUnchanged, OutputHandler handler) throws RepoException {
        ProcessContext2 command = new ProcessContext2("update-index");
        // One boolean picks either the set or the clear form of the flag, and runForFiles appends
        // the file list.
        command.add(assumeUnchanged ? "--assume-unchanged" : "--no-assume-unchanged");
        this.runForFiles(command, files, handler);
    }

    public void setSkipWorktree(List files, boolean skipWorktree, OutputHandler handler) throws RepoException {
        ProcessContext2 command = new ProcessContext2("update-index");
        command.add(skipWorktree ? "--skip-worktree" : "--no-skip-worktree");
        this.runForFiles(command, files, handler);
    }
}
