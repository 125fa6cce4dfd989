/*
 * Deletes a tag in the repository at the given path by running the tag command with -d and its
 * name.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class TagCommand2 extends PathGitCommand {

    public TagCommand2(@NotNull Path path, @NotNull ProcessRunner runner) {
        super(path, runner);
    }

    public void deleteTag(@NotNull String name, @NotNull OutputHandler handler) throws RepoException {
        run(ProcessContext2.of("tag", new String[]{"-d", name}), handler);
    }
}
