/*
 * Creates a read-only, bordered StyledText that scrolls both ways, with the theme's default font
 * and the same margin on all four sides, then hands it to the filler.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public final class OutputTextFactory {

   private static final int VISIBLE_LINES = 12;

   private OutputTextFactory() {
   }

   @NotNull
   public static StyledText create(int margins, @NotNull UiTheme theme, @NotNull Composite parent, @NotNull Consumer<StyledText> filler) {
      final StyledText text = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL) {
         @Override
         public Point computeSize(int widthHint, int heightHint, boolean changed) {
            final Point size = super.computeSize(widthHint, heightHint, changed);
            // Without a height hint, the preferred height is twelve line heights whatever the
            // content: long output scrolls and short output still reserves the room. The computed
            // width is kept.
            return heightHint == SWT.DEFAULT ? new Point(size.x, VISIBLE_LINES * getLineHeight()) : size;
         }
      };
      text.setFont(theme.getDefaultFont());
      text.setMargins(margins, margins, margins, margins);
      // The filler runs after the font and margins are set.
      filler.accept(text);
      return text;
   }
}
