/*
 * Parses a gitattributes-style text stream into an AttributeRuleSet and checks, for a path,
 * whether the attributes that apply to it pass an AttributeFilter. parse reads the stream line by
 * line, splits each line into a pattern and attribute fields, expands the binary macro, and adds
 * valid rules in file order. matchAttributes gets candidate rules for the path and walks them from
 * last to first. It hands each attribute name to the filter only the first time that name appears,
 * so the latest matching rule decides each name. With ignoreCase, both patterns and queried paths
 * are lower-cased.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitAttributes {
    /**
     * The attributes the binary macro expands to: diff, merge and text, each UNSET.
     */
    private static final List binaryAttributes;
    private final AttributeRuleSet rules;
    private final boolean ignoreCase;

    @NotNull
    public static GitAttributes parse(InputStream stream, boolean ignoreCase) throws IOException {
        BufferedReader reader = StreamUtil.newReader(stream);
        AttributeRuleSet ruleSet = new AttributeRuleSet();
        StringBuilder line = new StringBuilder();

        while(true) {
            int read = reader.read();
            // At end of stream the text left over is parsed as a final line, which handles input
            // without a trailing newline; an empty leftover yields no rule.
            if (read == -1) {
                parseLine(line.toString(), ignoreCase, ruleSet);
                return new GitAttributes(ignoreCase, ruleSet);
            }

            line.append((char)read);
            // 10 is the newline character. It stays in the line text, and the field trimming drops
            // it.
            if (read == 10) {
                parseLine(line.toString(), ignoreCase, ruleSet);
                line = new StringBuilder();
            }
        }
    }

    /**
     * Keeps the source's case mode and shares its rule objects, retaining only rules that assign a
     * name the filter contains.
     */
    @NotNull
    public static GitAttributes restrictTo(@NotNull GitAttributes attributes, @NotNull KeyFilter filter) {
        if (attributes == null) {
            throwNullViolation(0);
        }

        if (filter == null) {
            throwNullViolation(1);
        }

        return new GitAttributes(attributes.ignoreCase, AttributeRuleSet.filterBy(attributes.rules, filter));
    }

    public GitAttributes(boolean ignoreCase, AttributeRuleSet rules) {
        this.ignoreCase = ignoreCase;
        this.rules = rules;
    }

    public boolean isEmpty() {
        return this.rules.isEmpty();
    }

    /**
     * A caller-supplied seenNames carries names already decided. Those names are skipped here, and
     * every name met here is added to the set.
     */
    public boolean matchAttributes(String path, AttributeFilter filter, @Nullable Set seenNames) {
        path = stripLeadingSlash(path);
        if (this.ignoreCase) {
            path = path.toLowerCase();
        }

        if (seenNames == null) {
            seenNames = new HashSet();
        }

        List candidates = this.rules.rulesFor(path);

        // Later rules take precedence, so walk them from last to first.
        for(int index = candidates.size() - 1; index >= 0; --index) {
            AttributeRule2 rule = matchRule(path, candidates.get(index));
            if (rule != null) {
                List pending = new LinkedList(Arrays.asList(rule.attributes));

                while(!pending.isEmpty()) {
                    Attribute attribute = (Attribute)pending.remove(0);
                    // The name is recorded before the filter runs, so even a rejected name ends up
                    // in seenNames. For example, with rules "*.txt text" and then "a.txt -text",
                    // the later -text is offered to the filter and the earlier text is skipped.
                    if (seenNames.add(attribute.getName()) && !filter.accept(attribute)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    boolean isIgnoreCase() {
        return this.ignoreCase;
    }

    private static void parseLine(String line, boolean ignoreCase, AttributeRuleSet ruleSet) throws IOException {
        AttributeRule2 rule = parseRule(line, ignoreCase);
        if (rule != null) {
            ruleSet.add2(rule);
        }

    }

    @Nullable
    private static String parseFields(String line, boolean ignoreCase, List attributes) {
        String pattern = null;
        String[] fields = line.replace('\t', ' ').split(" ");

        for(int index = 0; index < fields.length; ++index) {
            String field = fields[index].trim();
            if (index == fields.length - 1) {
                field = field.trim();
            }

            if (!field.isEmpty()) {
                if (pattern == null) {
                    if (!isPatternLine(field)) {
                        return null;
                    }

                    pattern = ignoreCase ? field.toLowerCase() : field;
                } else {
                    List macro = macroFor(field);
                    if (macro != null) {
                        attributes.addAll(macro);
                    } else {
                        Attribute attribute = parseAttribute(field);
                        if (attribute == null) {
                            return null;
                        }

                        attributes.add(attribute);
                    }
                }
            }
        }

        return pattern;
    }

    private static String stripLeadingSlash(String path) {
        return path.length() > 0 && path.charAt(0) == '/' ? path.substring(1) : path;
    }

    @Nullable
    private static List macroFor(String field) {
        return "binary".equals(field) ? binaryAttributes : null;
    }

    @Nullable
    private static Attribute parseAttribute(String field) {
        if (field.startsWith("!")) {
            return createAttribute(field.substring(1), (AttributeValue)null);
        } else if (field.startsWith("-")) {
            return createAttribute(field.substring(1), AttributeValue.UNSET);
        } else {
            int equalsIndex = field.indexOf("=");
            return equalsIndex == -1 ? createAttribute(field, AttributeValue.SET) : createAttribute(field.substring(0, equalsIndex), AttributeValue.of(field.substring(equalsIndex + 1)));
        }
    }

    @Nullable
    private static AttributeRule2 parseRule(String line, boolean ignoreCase) throws IOException {
        ArrayList attributes = new ArrayList();
        String pattern = parseFields(line, ignoreCase, attributes);
        if (pattern == null) {
            return null;
        } else {
            try {
                if (false) {
                    throw (GlobPatternException)null;
                }
                return new AttributeRule2(pattern, (Attribute[])attributes.toArray(new Attribute[0]), line);
            } catch (GlobPatternException e) {
                throw new IOException(e);
            }
        }
    }

    private static boolean isPatternLine(String field) {
        // Lines starting with # are comments, and fields starting with seven <, = or > characters
        // are merge-conflict markers. Either makes parseFields drop the line.
        return !field.startsWith("#") && !field.startsWith("<<<<<<<") && !field.startsWith("=======") && !field.startsWith(">>>>>>>");
    }

    @Nullable
    private static Attribute createAttribute(String name, @Nullable AttributeValue value) {
        return !isValidAttributeName(name) ? null : new Attribute(name, value);
    }

    /**
     * Accepts non-empty names made of ASCII letters, digits, '-', '.' and '_' that do not start
     * with '-'. For example, the field "--x" becomes the name "-x" after parseAttribute strips one
     * minus, and is rejected.
     */
    private static boolean isValidAttributeName(String name) {
        if (name.isEmpty()) {
            return false;
        } else if (name.charAt(0) == '-') {
            return false;
        } else {
            for(int index = 0; index < name.length(); ++index) {
                char ch = name.charAt(index);
                if (ch != '-' && ch != '.' && ch != '_' && ('0' > ch || ch > '9') && ('a' > ch || ch > 'z') && ('A' > ch || ch > 'Z')) {
                    return false;
                }
            }

            return true;
        }
    }

    @Nullable
    private static AttributeRule2 matchRule(String path, Object candidate) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (candidate instanceof AttributeRule2) {
            AttributeRule2 rule = (AttributeRule2)candidate;
            String subject = rule.pattern.contains("/") ? path : baseName(path);
            return rule.matcher.matches(subject) ? rule : null;
        } else {
            return null;
        }
    }

    private static String baseName(String path) {
        // 47 is the code of '/'; a path without a slash is its own last segment.
        int slashIndex = path.lastIndexOf(47);
        return slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
    }

    /**
     * Index 1 names argument 1, and any other index names argument 0.
     */
    private static void throwNullViolation(int index) {
        Object[] args = new Object[1];
        switch(index) {
            case 1:
                args[0] = "1";
                break;
            default:
                args[0] = "0";
        }

        String message = String.format("Argument %s for @NotNull parameter must not be null", args);
        throw new IllegalArgumentException(message);
    }

    static {
        binaryAttributes = Arrays.asList(new Attribute("diff", AttributeValue.UNSET), new Attribute("merge", AttributeValue.UNSET), new Attribute("text", AttributeValue.UNSET));
    }
}
