/*
 * Loads PNG icons from the /icons/ resource folder and caches one Image per name, shared by every
 * caller. Each image is created on first request, on the display that ThreadChecker gives. It is
 * disposed together with that display, which also drops it from the cache. A missing or unreadable
 * resource yields a blank transparent image instead of a failure.
 */
package com.syntevo.norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import norterex.Logger;
import norterex.LoggerFactory;
import norterex.ThreadChecker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public final class Icons {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.icons");
  private static final int SIZE = 16;
  /**
   * Declared before the icon constants so it exists when their initializers call get during class
   * initialization; guarded by the Icons class lock.
   */
  private static final Map<String, Image> IMAGES = new HashMap<>();

  public static final Image QUESTION = ThreadChecker.getDisplay().getSystemImage(SWT.ICON_QUESTION);
  public static final Image editAuthor = get("editAuthor");
  public static final Image editMessage = get("editMessage");

  private Icons() {
  }

  @NotNull
  public static Image getRepositoryIcon() {
    return get("repository");
  }

  @NotNull
  public static Image getFilterIcon() {
    return get("filter");
  }

  @NotNull
  public static Image getOkIcon() {
    return get("ok");
  }

  @NotNull
  public static Image getWarningIcon() {
    return get("warning");
  }

  @NotNull
  public static Image getErrorIcon() {
    return get("error");
  }

  @NotNull
  private static synchronized Image get(@NotNull String name) {
    // Static synchronized, so it locks Icons.class, the same lock the dispose hook takes; a name
    // is loaded once and later calls return the cached image.
    return IMAGES.computeIfAbsent(name, Icons::load);
  }

  @NotNull
  private static Image load(@NotNull String name) {
    final Display display = ThreadChecker.getDisplay();
    final Image image = read(display, name);
    // Runs when the display is disposed: the entry is removed before disposal so a later get would
    // not hand out the disposed image.
    display.disposeExec(() -> {
      synchronized (Icons.class) {
        IMAGES.remove(name);
      }
      image.dispose();
    });
    return image;
  }

  @NotNull
  private static Image read(@NotNull Display display, @NotNull String name) {
    // An absent resource gives a null stream and falls through to the blank image, as does a read
    // error.
    try (InputStream stream = Icons.class.getResourceAsStream("/icons/" + name + ".png")) {
      if (stream != null) {
        return new Image(display, stream);
      }
    }
    catch (IOException ex) {
      LOG.error("Could not read the icon " + name, ex);
    }
    // A 24-bit direct palette with an all-zero alpha channel, so the fallback is a fully
    // transparent square.
    final ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
    data.alphaData = new byte[SIZE * SIZE];
    return new Image(display, data);
  }
}
