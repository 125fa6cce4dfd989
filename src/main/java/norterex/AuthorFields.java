/*
 * Builds a two-column panel with a name and an email input and registers both with the dialog's
 * EditorRegistry. An empty name, or an email that is empty or contains angle brackets, is reported
 * as a ValidationException. createControl must run before setAuthor or getAuthor, which use the
 * fields it creates.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The name and email inputs of a commit author.
 */
final class AuthorFields {

  private LabeledTextField nameField;
  private LabeledTextField emailField;

  @NotNull
  Control createControl(@NotNull EditorRegistry registry, @NotNull Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayout(new GridLayout(2, false));
    nameField = new LabeledTextField("Name", false, panel);
    nameField.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    emailField = new LabeledTextField("Email", false, panel);
    emailField.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    registry.registerCheckingEditor(nameField, editor -> {
      if (nameField.getTextOrNull() == null) {
        throw new ValidationException("Please enter the author's name.");
      }
    });
    registry.registerCheckingEditor(emailField, editor -> {
      final String email = emailField.getTextOrNull();
      // An email containing < or > would break the <email> part of a git author ident, so it is
      // refused like an empty one.
      if (email == null || email.contains("<") || email.contains(">")) {
        throw new ValidationException("Please enter the author's email address.");
      }
    });
    registry.check();
    return panel;
  }

  void setAuthor(@Nullable String name, @Nullable String email) {
    nameField.setText(name);
    emailField.setText(email);
  }

  @NotNull
  Pair getAuthor() {
    return new Pair(nameField.getTextOrNull(), emailField.getTextOrNull());
  }
}
