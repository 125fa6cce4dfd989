package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Options of which one is chosen: choosing one clears the others.
 */
public final class FieldModel {

  private final List<TextField> fields = new ArrayList<>();

  void add(@NotNull TextField field) {
    fields.add(field);
  }

  void select(@NotNull TextField selected) {
    for (TextField field : fields) {
      field.setSelected(field == selected);
    }
  }
}
