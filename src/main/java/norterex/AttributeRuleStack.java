/*
 * Keeps a stack of attribute rules so that each added rule gets, as its parent, the nearest
 * earlier rule whose pattern is a prefix of its own.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

class AttributeRuleStack {
  private final List rules = new ArrayList();

  public AttributeRule addRule(String pattern, GitAttributes attributes) {
    if (pattern.startsWith("/")) {
      throw new RuntimeException();
    }

    // For example, with stack "a", "a/b" and new pattern "a/c", "a/b" is popped and "a/c" becomes
    // a child of "a".
    while (rules.size() > 0) {
      AttributeRule last = (AttributeRule) rules.get(rules.size() - 1);
      if (!pattern.startsWith(last.getPattern())) {
        rules.remove(rules.size() - 1);
      } else {
        break;
      }
    }

    AttributeRule parent = rules.size() > 0 ? (AttributeRule) rules.get(rules.size() - 1) : null;
    AttributeRule newRule = new AttributeRule(attributes, pattern, parent);
    rules.add(newRule);
    return newRule;
  }
}
