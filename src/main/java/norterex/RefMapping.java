package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fetch or push refspec of a remote, "[+]&lt;src&gt;[:&lt;dst&gt;]", where a "*" in both sides maps any part of the name.
 */
final class RefMapping {
    private final String source;
    @Nullable
    private final String destination;

    @NotNull
    static RefMapping parse(@NotNull String text) {
        String spec = text.trim();
        if (spec.startsWith("+")) {
            spec = spec.substring(1);
        }
        int colon = spec.indexOf(':');
        String source = colon < 0 ? spec : spec.substring(0, colon);
        String destination = colon < 0 || colon == spec.length() - 1 ? null : spec.substring(colon + 1);
        return new RefMapping(qualify(source), destination != null ? qualify(destination) : null);
    }

    private RefMapping(@NotNull String source, @Nullable String destination) {
        this.source = source;
        this.destination = destination;
    }

    /**
     * @return the ref the given source ref goes to, null if the spec doesn't match it or has no destination
     */
    @Nullable
    Ref2 map(@NotNull Ref2 ref) {
        return destination != null ? translate(ref.getFullName(), source, destination) : null;
    }

    /**
     * @return the source ref that goes to the given ref, null if the spec doesn't give it
     */
    @Nullable
    Ref2 mapBack(@NotNull Ref2 ref) {
        return destination != null ? translate(ref.getFullName(), destination, source) : null;
    }

    @Override
    public String toString() {
        return destination != null ? source + ":" + destination : source;
    }

    @Nullable
    private static Ref2 translate(@NotNull String name, @NotNull String from, @NotNull String to) {
        int star = from.indexOf('*');
        if (star < 0) {
            return name.equals(from) ? Ref2.of(to) : null;
        }
        String prefix = from.substring(0, star);
        String suffix = from.substring(star + 1);
        if (name.length() < prefix.length() + suffix.length() || !name.startsWith(prefix) || !name.endsWith(suffix)) {
            return null;
        }
        String match = name.substring(prefix.length(), name.length() - suffix.length());
        return Ref2.of(to.replace("*", match));
    }

    @NotNull
    private static String qualify(@NotNull String name) {
        return name.contains("*") ? name : Ref2.of(name).getFullName();
    }
}
