/*
 * Builds wrapping SWT labels for dialogs. The results are either plain Label controls, or Link
 * controls in which each bracketed "[target words]" part becomes an anchor. Clicking an anchor
 * opens its target and then runs a DialogAction. Widths are passed as GridData width hints, which
 * LayoutBuilder reads when it measures a cell.
 */
package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

public final class LabelFactory {

  /**
   * Matches "[target label]". The target is the first run of non-blank characters, and the label
   * is everything after the following whitespace up to the closing bracket.
   */
  private static final Pattern LINK = Pattern.compile("\\[(\\S+)\\s+([^\\]]+)\\]");

  private LabelFactory() {
  }

  @NotNull
  public static Control createLabel(@NotNull String text, @NotNull Font font, @NotNull Composite parent) {
    return createLabel(text, font, SWT.DEFAULT, parent);
  }

  @NotNull
  public static Control createLabel(@NotNull String text, @NotNull Font font, int width, @NotNull Composite parent) {
    final Label label = new Label(parent, SWT.WRAP);
    label.setText(text);
    label.setFont(font);
    label.setLayoutData(widthData(width));
    return label;
  }

  @NotNull
  public static Control createLabel(@NotNull String text, @NotNull Font font, int width, @NotNull Composite parent, @NotNull DialogAction linkAction) {
    final Link link = new Link(parent, SWT.WRAP);
    // Ampersands are doubled because SWT reads a single & as a mnemonic marker and would otherwise
    // hide it.
    final Matcher matcher = LINK.matcher(text.replace("&", "&&"));
    // quoteReplacement keeps any $ or \ in the text from being read as a group reference in the
    // replacement.
    link.setText(matcher.replaceAll(result -> Matcher.quoteReplacement("<a href=\"" + result.group(1) + "\">" + result.group(2) + "</a>")));
    link.setFont(font);
    link.setLayoutData(widthData(width));
    link.addListener(SWT.Selection, event -> {
      // event.text holds the href of the clicked anchor; it is launched before the dialog action
      // runs.
      Program.launch(event.text);
      linkAction.run();
    });
    return link;
  }

  @NotNull
  public static Control createInfoLabel(@NotNull String text, @NotNull Color color, int helpId, @NotNull Composite parent) {
    final Label label = new Label(parent, SWT.WRAP);
    label.setText(text);
    label.setForeground(color);
    // Unlike the other factories, this one sets no layout data, so the label gets no width hint.
    // The help id is stored as an Integer under the key "helpId".
    label.setData("helpId", helpId);
    return label;
  }

  @NotNull
  private static GridData widthData(int width) {
    // SWT.DEFAULT as the width means no hint, so the control is measured at its natural width.
    final GridData data = new GridData();
    data.widthHint = width;
    return data;
  }
}
