/*
 * Static helpers for the SWT UI thread: checks that a call runs in or out of it, ways to run code
 * there asynchronously or synchronously, clipboard and cursor access, and one shared UiTheme. The
 * UI thread is any thread that has a current Display, so the checks depend only on the calling
 * thread.
 */
package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThreadChecker {

  /**
   * Created lazily in the UI thread and reset to null when the display is disposed, so a later
   * call builds a fresh one.
   */
  private static UiTheme theme;

  private ThreadChecker() {
  }

  @NotNull
  public static Display getDisplay() {
    return Display.getDefault();
  }

  public static boolean isUiThread() {
    return Display.getCurrent() != null;
  }

  public static void checkUiThread() {
    if (!isUiThread()) {
      throw new IllegalStateException("Must be called in the UI thread, not in " + Thread.currentThread().getName());
    }
  }

  public static void checkBackgroundThread() {
    if (isUiThread()) {
      throw new IllegalStateException("Must not be called in the UI thread");
    }
  }

  /**
   * The runnable is skipped if the owner, a Widget or an AbstractWindow, is disposed by the time
   * it runs. A null owner, or an owner of any other type, never skips it.
   */
  public static void runInUi(@NotNull Runnable runnable, @Nullable Object owner) {
    getDisplay().asyncExec(() -> {
      if (!isDisposed(owner)) {
        runnable.run();
      }
    });
  }

  public static void runLater(@NotNull Runnable runnable) {
    getDisplay().asyncExec(runnable);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public static <T> T syncCall(@NotNull Supplier<T> supplier) {
    // The one-element array carries the result out of the lambda, and syncExec blocks until the UI
    // thread has run the supplier.
    final Object[] result = new Object[1];
    getDisplay().syncExec(() -> result[0] = supplier.get());
    return (T) result[0];
  }

  @NotNull
  public static Cursor getCursor(int id) {
    return getDisplay().getSystemCursor(id);
  }

  public static void setClipboardText(@NotNull String text) {
    checkUiThread();
    // Empty text leaves the clipboard as it was.
    if (text.isEmpty()) {
      return;
    }
    final Clipboard clipboard = new Clipboard(getDisplay());
    try {
      clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
    }
    finally {
      clipboard.dispose();
    }
  }

  @NotNull
  public static UiTheme getTheme() {
    checkUiThread();
    if (theme == null) {
      final Display display = getDisplay();
      theme = new UiTheme(display);
      display.disposeExec(() -> theme = null);
    }
    return theme;
  }

  private static boolean isDisposed(@Nullable Object owner) {
    if (owner instanceof Widget widget) {
      return widget.isDisposed();
    }
    return owner instanceof AbstractWindow window && window.isDisposed();
  }
}
