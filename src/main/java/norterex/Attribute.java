/*
 * Holds one attribute name with an optional value and gives it value equality plus a text form in
 * the parser's own syntax: the bare name for SET, a leading minus for UNSET, a leading exclamation
 * mark for a null value, and name=value otherwise.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class Attribute {
    private final String name;
    private final AttributeValue value;

    public Attribute(String name, @Nullable AttributeValue value) {
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object other) {
        if (other != null && other.getClass() == this.getClass()) {
            Attribute attribute = (Attribute)other;
            return Objects.equals(this.name, attribute.name) && Objects.equals(this.value, attribute.value);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // A null value adds nothing to the hash. Equals treats two null values as equal, so the
        // hash still agrees with it.
        return this.value != null ? this.name.hashCode() ^ this.value.hashCode() : this.name.hashCode();
    }

    public String toString() {
        return this.describe();
    }

    public String getName() {
        return this.name;
    }

    @Nullable
    public AttributeValue getValue() {
        return this.value;
    }

    private String describe() {
        // SET and UNSET are compared by identity because they are the shared constants of
        // AttributeValue.
        if (this.value == AttributeValue.SET) {
            return this.name;
        } else if (this.value == AttributeValue.UNSET) {
            return "-" + this.name;
        } else {
            return this.value == null ? "!" + this.name : this.name + "=" + this.value;
        }
    }
}
