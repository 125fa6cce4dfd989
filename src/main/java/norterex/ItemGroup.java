package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Items of which one may be selected; the listeners hear of each change.
 */
public interface ItemGroup {
    @Nullable
    GroupEntry getSelectedItem();

    void addListener(@NotNull GroupChangeListener listener);
}
