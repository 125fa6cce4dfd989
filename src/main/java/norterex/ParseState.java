/*
 * Holds one boolean that code can read and set, for example from a lambda; the no-argument
 * constructor starts it false.
 */
package norterex;

/**
 * A mutable flag.
 */
public final class ParseState {
    private boolean value;

    public ParseState() {
        this(false);
    }

    public ParseState(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
