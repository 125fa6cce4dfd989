/*
 * Supplies user-visible strings: a label lookup and the texts of the confirmation dialog for
 * unregistering a submodule.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class Texts {

    private Texts() {
    }

    @NotNull
    static String get(@NotNull String text) {
        return Labels.get(text);
    }

    @NotNull
    static String getTitle() {
        return "Unregister Submodule";
    }

    @NotNull
    static String getMessage(@NotNull FilePathSpec path) {
        // The path is inserted as getPath returns it, without quoting or escaping.
        return "Do you really want to unregister submodule '" + path.getPath() + "'? It will be removed from .gitmodules and the index, and its working tree will be cleared.";
    }

    @NotNull
    static String getYesLabel() {
        return "Unregister";
    }

    @NotNull
    static String getNoLabel() {
        return "Cancel";
    }
}
