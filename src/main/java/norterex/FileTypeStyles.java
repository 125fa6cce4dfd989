/*
 * Maps the token styles listed in the static block to display labels, and supplies the fixed
 * title, description and wildcard hint for the file-pattern setting. The table is filled once,
 * when the class loads, then wrapped read-only, so every later lookup reads the same shared map.
 */
package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class FileTypeStyles {
  /**
   * Raw map from TokenStyle to label; it is assigned only once, in the static block.
   */
  private static final Map STYLE_NAMES;

  public FileTypeStyles() {
  }

  static {
    Map map = new HashMap();
    map.put(TokenStyle.COMMENT, "Comment");
    map.put(TokenStyle.KEYWORD, "Keyword");
    map.put(TokenStyle.STRING, "String/Char");
    map.put(TokenStyle.IDENTIFIER, "Identifier");
    map.put(TokenStyle.LITERAL, "Literal");
    map.put(TokenStyle.PUNCTUATION, "Punctuation");
    map.put(TokenStyle.INVALID, "Invalid");
    map.put(TokenStyle.TYPE, "Type");
    map.put(TokenStyle.ANNOTATION, "Annotation");
    map.put(TokenStyle.ESCAPE, "String/Char Escape");
    map.put(TokenStyle.INTERPOLATION, "String Interpolation");
    map.put(TokenStyle.PREPROCESSOR, "Pragma, Preprocessor");
    map.put(TokenStyle.PARAMETER, "Parameter");
    map.put(TokenStyle.VARIABLE, "Variable, Register");
    map.put(TokenStyle.TAG, "Tag");
    map.put(TokenStyle.ATTRIBUTE_NAME, "Attribute/Property Name");
    map.put(TokenStyle.ATTRIBUTE_VALUE, "Attribute/Value Value");
    map.put(TokenStyle.PLAIN_TEXT, "Plain Text");
    map.put(TokenStyle.TITLE, "Title, Section header");
    map.put(TokenStyle.STYLED_TEXT, "Styled Text");
    map.put(TokenStyle.CODE, "Code, Block");
    map.put(TokenStyle.LIST, "List");
    map.put(TokenStyle.LINK, "Link");
    map.put(TokenStyle.SPECIAL, "Special");
    // After wrapping, any put through STYLE_NAMES throws UnsupportedOperationException; the
    // writable HashMap is reachable only inside this block.
    STYLE_NAMES = Collections.unmodifiableMap(map);
  }

  public static @NotNull String getStyleName(@NotNull TokenStyle style) {
    // The cast is needed because the map is declared as a raw type; a style with no entry gives
    // Map.get's null.
    return (String)STYLE_NAMES.get(style);
  }

  public static String getFilePatternTitle() {
    return "File Pattern";
  }

  public static String getFilePatternDescription() {
    return "File patterns are used to determine file language, which is used for syntax coloring.";
  }

  public static String getFilePatternHint() {
    return "Valid wildcards are ?\u00a0(one arbitrary character) and *\u00a0(any number of arbitrary characters). Separate multiple patterns by comma. Example:\u00a0*.txt,\u00a0*.html";
  }
}
