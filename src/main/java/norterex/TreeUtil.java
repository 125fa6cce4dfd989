/*
 * Builds a CommitWalker for a repository's storage layout, primed with all refs from its
 * ObjectIndex. processTrees then uses that walker to hand each walked object's key and its
 * entries' keys to a TreeProcessor.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TreeUtil {

    @NotNull
    public static CommitWalker newWalker(@NotNull Repository3 repo) throws RepoException {
        Storage storage = Registry2.getInstance().forLayout(repo.getLayout());
        CommitWalker walker = new CommitWalker(storage, TreeFilterFactory.create(repo));
        walker.init(ObjectIndex.of(repo, true).getRefs(), () -> repo, TraversalOptions.DEFAULT);
        return walker;
    }

    public static void processTrees(@NotNull Repository3 repository, @NotNull Collection<ObjectKey> ids, @NotNull TreeProcessor processor) throws RepoException {
        // A new walker is built per call; the forEach callback collects every entry key and always
        // returns true, and the processor's result becomes the walk callback's result.
        newWalker(repository).walk(ids, (object, walker) -> {
            List<ObjectKey> entries = new ArrayList<>();
            walker.forEach(object, (o, k, d) -> {
                entries.add(o.getKey());
                return true;
            });
            return processor.process(object.getKey(), entries);
        });
    }
}
