/*
 * A radio option of a FieldModel: it registers with the model on creation and tells the model when
 * it is chosen. It pushes its chosen state to member fields through the consumers added by
 * addMembers, either on setSelected or when a bound ControlBinder calls apply.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * One option of a {@link FieldModel}: a radio button whose fields ({@link FormUtils#group}) are enabled while it is chosen.
 */
public final class TextField extends Composite implements EditorControl {

  private final Button button;
  private final List<Consumer<Boolean>> members = new ArrayList<>();

  public TextField(@NotNull String label, @NotNull FieldModel model, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    setLayout(new FillLayout());
    button = new Button(this, SWT.RADIO);
    button.setText(label);
    button.addListener(SWT.Selection, event -> {
      // SWT also sends Selection to the radio being cleared, so only the newly chosen one reports
      // to the model.
      if (button.getSelection()) {
        model.select(this);
      }
    });
    model.add(this);
  }

  /**
   * This option is the chosen one.
   */
  public void initialize() {
    button.setSelection(true);
    // setSelection fires no event in SWT, so the event is sent by hand to reach model.select.
    button.notifyListeners(SWT.Selection, null);
  }

  public void bind(@NotNull ControlBinder bindings) {
    bindings.bind(this::apply);
  }

  public boolean isSelected() {
    return button.getSelection();
  }

  @NotNull
  @Override
  public Button getControl() {
    return button;
  }

  void addMembers(@NotNull List<Consumer<Boolean>> fields) {
    members.addAll(fields);
  }

  void setSelected(boolean selected) {
    button.setSelection(selected);
    apply();
  }

  private void apply() {
    members.forEach(member -> member.accept(isSelected()));
  }
}
