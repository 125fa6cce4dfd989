/*
 * Turns JGit Ref objects into RefEntry values and remembers each result in a map keyed by the Ref
 * itself. A ref shared as the target of several symbolic refs is therefore built only once.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.Nullable;

class RefEntryCache {
    private final Map cache = new HashMap();

    /**
     * Resolves the target chain depth first, so a symbolic ref's entry links to its target's
     * entry. Returns null if this ref or any ref in its chain lacks an object id; such nulls are
     * not stored, so they are retried on each call.
     */
    @Nullable
    public RefEntry resolve(Ref raw) {
        RefEntry cached = (RefEntry)this.cache.get(raw);
        if (cached != null) {
            return cached;
        } else {
            Ref target = raw.getTarget();
            RefEntry targetEntry = null;
            // A ref whose target is itself is a plain ref; skipping it stops endless recursion.
            if (target != null && target != raw) {
                targetEntry = this.resolve(target);
                if (targetEntry == null) {
                    return null;
                }
            }

            ObjectKey sha = ObjectKeyFactory.ofNullable(raw.getObjectId());
            if (sha == null) {
                return null;
            } else {
                ObjectKey peeledSha = ObjectKeyFactory.ofNullable(raw.getPeeledObjectId());
                RefEntry result = new RefEntry(raw.getName(), raw.isSymbolic(), raw.isPeeled(), sha, peeledSha, targetEntry);
                // Stored only after every check passes, so the map holds complete entries only.
                this.cache.put(raw, result);
                return result;
            }
        }
    }
}
