/*
 * Edits a user name and an e-mail address in two labelled text fields. Values and the editable
 * state may be set before the control exists. They are kept in fields and applied when
 * createControl builds the text fields, and later calls update the text fields directly.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UserInfoPanel {

    private LabeledTextField name;
    private LabeledTextField email;
    private String nameValue;
    private String emailValue;
    private boolean editable = true;

    @NotNull
    public Control createControl(@NotNull ProcessContext context, @NotNull Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        final LayoutBuilder builder = LayoutBuilder.create(panel);
        builder.addColumn();
        builder.addSpacing();
        builder.addGrowingColumn();
        name = new LabeledTextField("User Name", false, panel);
        email = new LabeledTextField("E-mail", false, panel);
        builder.addLabeled(name, builder.row(), 0);
        builder.addLabeled(email, builder.newRow(), 0);
        // Applies the values and the editable state that were set before the control existed.
        setValues(nameValue, emailValue);
        setValid(editable);
        return panel;
    }

    @NotNull
    public Pair<String, String> getValues() {
        // Reads the text fields directly, so createControl must have run first.
        return new Pair<>(name.getTextOrNull(), email.getTextOrNull());
    }

    public void setValid(boolean valid) {
        editable = valid;
        // Before createControl the text fields are null, and only the stored flag changes.
        if (name != null) {
            name.setEditable(valid);
            email.setEditable(valid);
        }
    }

    public void setValues(@Nullable String userName, @Nullable String userEmail) {
        nameValue = userName;
        emailValue = userEmail;
        if (name != null) {
            name.setText(userName);
            email.setText(userEmail);
        }
    }
}
