/*
 * Indexes attribute rules in the order they were added, so that a lookup for a path only sees
 * rules that could apply to it. add2 numbers each rule by its position and files indexable
 * (literal or never-matching) rules under their slash-trimmed pattern in literalRules. It keeps
 * every other rule in wildcardRules. rulesFor merges the wildcard list with any literal rules
 * stored for the normalized path, inserting them by number so the result stays in file order.
 * filterBy builds a new set that holds only the rules assigning at least one attribute whose name
 * the KeyFilter contains, reusing the same rule objects and their numbers.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class AttributeRuleSet {
    /**
     * Orders rules by their add2 number. insertSorted relies on every list it searches already
     * being sorted by this key.
     */
    private static final Comparator BY_ORDER = Comparator.comparingInt((AttributeRule2 rule) -> {
        return rule.order;
    });
    /**
     * Every added rule in insertion order. Its size gives the next rule's number and decides
     * isEmpty.
     */
    private final List allRules = new ArrayList();
    /**
     * Rules whose matcher is not indexable. These are candidates for every path and are kept in
     * insertion order.
     */
    private final List wildcardRules = new ArrayList();
    // Rules for a single literal path, keyed by that path; a value is either one rule or a list of rules.
    private final Map literalRules = new HashMap();

    /**
     * Filtered rules keep the numbers they had in the source. Those numbers still rise along each
     * list, so binary insertion in rulesFor stays correct even with gaps.
     */
    @NotNull
    public static AttributeRuleSet filterBy(@NotNull AttributeRuleSet source, @NotNull KeyFilter filter) {
        // A null argument raises IllegalArgumentException naming argument 0 or 1.
        if (source == null) {
            throwNullViolation(0);
        }

        if (filter == null) {
            throwNullViolation(1);
        }

        AttributeRuleSet result = new AttributeRuleSet();
        Iterator iterator = source.allRules.iterator();

        AttributeRule2 rule;
        while(iterator.hasNext()) {
            rule = (AttributeRule2)iterator.next();
            if (matchesAny(rule, filter)) {
                result.allRules.add(rule);
            }
        }

        iterator = source.wildcardRules.iterator();

        while(iterator.hasNext()) {
            rule = (AttributeRule2)iterator.next();
            if (matchesAny(rule, filter)) {
                result.wildcardRules.add(rule);
            }
        }

        // Literal entries are copied rule by rule through putRule. A path that keeps only one of
        // its two rules is therefore stored as a bare rule again, not as a one-element list.
        iterator = source.literalRules.keySet().iterator();

        while(true) {
            while(iterator.hasNext()) {
                String path = (String)iterator.next();
                Object entry = source.literalRules.get(path);
                AttributeRule2 entryRule;
                Iterator ruleIterator;
                if (entry instanceof AttributeRule2) {
                    entryRule = (AttributeRule2)entry;
                    if (matchesAny(entryRule, filter)) {
                        putRule(path, entryRule, result.literalRules);
                    }
                } else {
                    if (!(entry instanceof List)) {
                        throw new IllegalTimestampException();
                    }

                    ruleIterator = ((List)entry).iterator();

                    while(ruleIterator.hasNext()) {
                        entryRule = (AttributeRule2)ruleIterator.next();
                        if (matchesAny(entryRule, filter)) {
                            putRule(path, entryRule, result.literalRules);
                        }
                    }
                }
            }

            if (result == null) {
                throwNullViolation(2);
            }

            return result;
        }
    }

    public boolean isEmpty() {
        return this.allRules.size() == 0;
    }

    /**
     * Rules must be added in file order. For example, the third rule added gets number 2, and
     * rulesFor sorts by that number.
     */
    public void add2(AttributeRule2 rule) {
        this.allRules.add(rule);
        rule.order = this.allRules.size() - 1;
        if (rule.matcher.isIndexable()) {
            // Indexable rules are found by exact path, so they are keyed with one leading and one
            // trailing slash removed; for example, "/docs/a.txt/" is keyed as "docs/a.txt".
            putRule(normalizePath(rule.pattern), rule, this.literalRules);
        } else {
            this.wildcardRules.add(rule);
        }

    }

    /**
     * Returns candidate rules only; callers still have to test each one against the path.
     */
    public List rulesFor(String path) {
        Object entry = this.literalRules.get(normalizePath(path));
        if (entry == null) {
            // When no literal rule exists for the path, this is the internal wildcard list itself,
            // so callers must not modify the result.
            return this.wildcardRules;
        } else {
            // A fresh copy is needed here because literal rules are merged into it.
            ArrayList result = new ArrayList(this.wildcardRules);
            if (entry instanceof AttributeRule2) {
                insertSorted((AttributeRule2)entry, result);
            } else {
                if (!(entry instanceof List)) {
                    throw new RuntimeException();
                }

                Iterator iterator = ((List)entry).iterator();

                while(iterator.hasNext()) {
                    AttributeRule2 rule = (AttributeRule2)iterator.next();
                    insertSorted(rule, result);
                }
            }

            return result;
        }
    }

    /**
     * Stores the first rule bare and replaces the entry with a mutable two-element ArrayList on
     * the second. For example, r1 and then r2 for "a/b" become [r1, r2], and later rules are
     * appended.
     */
    private static void putRule(String path, AttributeRule2 rule, Map map) {
        Object existing = map.get(path);
        if (existing == null) {
            map.put(path, rule);
        } else if (existing instanceof AttributeRule2) {
            map.put(path, new ArrayList(Arrays.asList((AttributeRule2)existing, rule)));
        } else {
            if (!(existing instanceof List)) {
                throw new RuntimeException();
            }

            ((Collection)existing).add(rule);
        }
    }

    /**
     * Returns true as soon as any attribute name is in the filter; a rule with no attributes never
     * qualifies.
     */
    private static boolean matchesAny(AttributeRule2 rule, KeyFilter filter) {
        Attribute[] attributes = rule.attributes;
        int count = attributes.length;

        for(int index = 0; index < count; ++index) {
            Attribute attribute = attributes[index];
            if (filter.containsKey(attribute.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collections.binarySearch returns -(p)-1 when the rule is absent, where p is the insertion
     * point. For example, -3 gives index 2, which places the rule after the two lower-numbered
     * ones.
     */
    private static void insertSorted(AttributeRule2 rule, List rules) {
        int position = Collections.binarySearch(rules, rule, BY_ORDER);
        if (position >= 0) {
            rules.add(position, rule);
        } else {
            rules.add(-(position + 1), rule);
        }

    }

    /**
     * Removes at most one leading and one trailing slash. For example, "/a/b/" becomes "a/b", and
     * "/" becomes empty.
     */
    private static String normalizePath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    /**
     * Index 0 or 1 names that argument and throws IllegalArgumentException. Index 2 reports a null
     * return and throws IllegalStateException.
     */
    private static void throwNullViolation(int index) {
        String format;
        switch(index) {
            case 2:
                format = "@NotNull method must not return null";
                break;
            default:
                format = "Argument %s for @NotNull parameter must not be null";
        }

        int argCount;
        switch(index) {
            case 2:
                argCount = 0;
                break;
            default:
                argCount = 1;
        }

        Object[] args = new Object[argCount];
        switch(index) {
            case 1:
                args[0] = "1";
                break;
            case 2:
                break;
            default:
                args[0] = "0";
        }

        String message = String.format(format, args);
        RuntimeException exception;
        switch (index) {
            case 2:
                exception = new IllegalStateException(message);
                break;
            default:
                exception = new IllegalArgumentException(message);
        }

        throw exception;
    }
}
