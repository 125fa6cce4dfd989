/*
 * A listed repository that is a panel descriptor and exposes a required name and remote URL.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepositoryEntry extends PanelDescriptor {
    @NotNull
    RemoteUrl getSelection();

    @NotNull
    String getName();
}
