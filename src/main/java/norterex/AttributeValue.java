/*
 * Value of an attribute: either one of the shared markers SET and UNSET, which have no name, or a
 * string value from of(), whose name and text are both that string.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class AttributeValue {
    public static final AttributeValue SET = new AttributeValue((String)null, "SET");
    public static final AttributeValue UNSET = new AttributeValue((String)null, "UNSET");
    private final String name;
    private final String text;

    public static AttributeValue of(String value) {
        // The absence of a value is expressed by a null AttributeValue held in Attribute, not by a
        // null string here.
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            return new AttributeValue(value, value);
        }
    }

    private AttributeValue(@Nullable String name, String text) {
        this.name = name;
        this.text = text;
    }

    public boolean equals(Object other) {
        if (other != null && other.getClass() == this.getClass()) {
            AttributeValue value = (AttributeValue)other;
            // Name takes part in equality, so of("SET") differs from SET: its text matches, but
            // its name is not null.
            return Objects.equals(this.text, value.text) && Objects.equals(this.name, value.name);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Hashes text only. This agrees with equals, because equal values always share their text.
        return this.text.hashCode();
    }

    public String toString() {
        return this.text;
    }

    @Nullable
    public String getName() {
        return this.name;
    }
}
