package norterex;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One logical line of a config file: a section header, a key with its value, or a blank or comment line.
 */
final class ConfigEntry {
    /**
     * The line as read (written back unchanged), null for an entry made by a change.
     */
    @Nullable
    final byte[] line;
    /**
     * The source that included this entry's file, null for entries of the file itself.
     */
    @Nullable
    final ConfigSource2 includedBy;
    @Nullable
    final IncludeCondition condition;
    String indent;
    @Nullable
    ByteArrayOutputStream comment;
    @Nullable
    String section;
    @Nullable
    String subsection;
    @Nullable
    String name;
    @Nullable
    String value;

    @NotNull
    static ConfigEntry create(@Nullable byte[] line, @Nullable ConfigSource2 includedBy, @Nullable IncludeCondition condition) {
        return new ConfigEntry(line, includedBy, condition);
    }

    private ConfigEntry(@Nullable byte[] line, @Nullable ConfigSource2 includedBy, @Nullable IncludeCondition condition) {
        this.line = line;
        this.includedBy = includedBy;
        this.condition = condition;
    }

    @Override
    public String toString() {
        if (section == null) {
            return "<empty>";
        }
        String key = section + (subsection != null ? "." + subsection : "");
        return name == null ? key : key + "." + name + "=" + value;
    }
}
