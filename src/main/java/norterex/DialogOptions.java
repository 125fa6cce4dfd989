package norterex;

/**
 * How a dialog shows its message: wider, with its [url text] links clickable, or as text that can be selected.
 */
public final class DialogOptions {

  final boolean wide;
  final boolean links;
  final boolean selectable;

  public DialogOptions(boolean wide, boolean links, boolean selectable) {
    this.wide = wide;
    this.links = links;
    this.selectable = selectable;
  }
}
