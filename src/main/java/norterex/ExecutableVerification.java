/*
 * Holds only the fixed title of the dialog for verifying executables.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ExecutableVerification {

    private ExecutableVerification() {
    }

    @NotNull
    static String getDialogTitle() {
        return "Verify Executables";
    }
}
