/*
 * Gives the information image of the given display, or of ThreadChecker's display when none is
 * given, and the repository icon.
 */
package norterex;

import com.syntevo.norterex.Icons;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SetupResources {

    private SetupResources() {
    }

    @NotNull
    static Image get(@Nullable Display display) {
        // A system image belongs to the display, so the caller must not dispose it.
        return (display != null ? display : ThreadChecker.getDisplay()).getSystemImage(SWT.ICON_INFORMATION);
    }

    @NotNull
    static Image getIcon() {
        return Icons.getRepositoryIcon();
    }
}
