package norterex;

import java.util.Arrays;

/**
 * One parsed rule line: its pattern, the attributes it assigns, its raw text, and a matcher
 * compiled from the pattern.
 */
class AttributeRule2 {
    final String pattern;
    final Attribute[] attributes;
    final String rawLine;
    final PathMatcher matcher;
    /**
     * Index in AttributeRuleSet.allRules, set by add2, which keeps lookups in file order.
     */
    int order;

    public AttributeRule2(String pattern, Attribute[] attributes, String rawLine) {
        this.pattern = pattern;
        this.attributes = attributes;
        this.rawLine = rawLine;
        this.matcher = PathMatcher.compile(pattern);
    }

    public String toString() {
        return this.pattern + "=" + Arrays.toString(this.attributes);
    }
}
