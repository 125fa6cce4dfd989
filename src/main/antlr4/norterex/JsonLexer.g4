lexer grammar JsonLexer;
import Common;

tokens { Str, Lit, Punct, Key, Ws, Nl, LineComment, BlockComment }

@members {
  private boolean colonAhead() {
    int i = 1;
    while (Character.isWhitespace(_input.LA(i))) {
      i++;
    }
    return _input.LA(i) == ':';
  }
}

Key: (DQ_STRING | SQ_STRING | IDENT) {colonAhead()}?;
Str: DQ_STRING | SQ_STRING;
Lit: [-+]? NUMBER | 'true' | 'false' | 'null';
Punct: [{}[\]:,];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
Other: .;
