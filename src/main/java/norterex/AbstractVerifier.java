/*
 * Base for verifiers: subclasses build the action that runs a verification, reporting to a
 * progress monitor and a line callback.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractVerifier {

    protected static final Logger LOGGER = LoggerFactory.getLogger("norterex.verifier");

    protected AbstractVerifier(@NotNull VerificationHost host) {
    }

    protected abstract ContextAction createVerifyAction(@NotNull ProgressMonitor monitor, @NotNull LineListener callback, @NotNull ProcessContext context);
}
