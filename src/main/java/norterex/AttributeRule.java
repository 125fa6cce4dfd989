package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

class AttributeRule {

  /**
   * Normalized path prefix this rule applies to. Paths starting with it are
   * matched with the remainder; the parent rule is consulted afterwards.
   */
  private final String pattern;

  /**
   * Parent rule; may be <code>null</code>.
   */
  private final AttributeRule parent;

  private final GitAttributes attributes;

  public AttributeRule(GitAttributes attributes, String pattern, @Nullable AttributeRule parent) {
    String p = RawParseUtils2.a(RawParseUtils2.b(pattern));
    this.attributes = attributes;
    this.pattern = p;
    this.parent = parent;
  }

  public String getPattern() {
    return pattern;
  }

  public void apply(String path, AttributeFilter filter) {
    matchPath(path, filter, new HashSet());
  }

  private boolean matchPath(String path, AttributeFilter filter, Set visited) {
    path = RawParseUtils2.a(path);
    if (path.startsWith(pattern)) {
      String p = path.substring(pattern.length());
      if (!attributes.matchAttributes(p, filter, visited)) {
        return false;
      }
    }

    if (parent != null) {
      return parent.matchPath(path, filter, visited);
    }

    return true;
  }
}
