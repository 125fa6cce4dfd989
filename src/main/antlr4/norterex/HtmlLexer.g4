lexer grammar HtmlLexer;
import Common;

tokens { TagOpen, Comment, U3, U4, TagName, Text, U7, U8, Ws, Eq, AttrName, U12, U13, U14, Entity, U16, U17, TagClose, U19,
    Code, Str, Lit, Punct, Type, Kw, Id, LineComment, BlockComment }

@members {
  private String tag = "";
  private boolean closing;

  private int contentMode() {
    return closing ? DEFAULT_MODE : tag.equals("script") ? SCRIPT : tag.equals("style") ? STYLE : DEFAULT_MODE;
  }
}

Comment: '<!--' .*? '-->';
TagOpen: '<' [/!]? { closing = getText().length() > 1; } -> pushMode(NAME);
Entity: '&' ('#' [0-9]+ | '#' [xX] [0-9a-fA-F]+ | [a-zA-Z] [a-zA-Z0-9]*) ';';
Text: ~[<&]+;
Other: .;

mode NAME;
TagName: [a-zA-Z] [a-zA-Z0-9-]* { tag = getText().toLowerCase(); } -> mode(ATTRS);
NameOther: . { tag = ""; } -> type(Other), mode(ATTRS);

mode ATTRS;
TagClose: '/'? '>' { popMode(); if (getText().length() == 1) mode(contentMode()); };
AttrName: [a-zA-Z_:@] [a-zA-Z0-9_:.-]*;
Eq: '=';
Ws: [ \t\r\n]+ -> skip;
AttrValue: ('"' ~'"'* '"' | '\'' ~'\''* '\'' | ~[ \t\r\n"'=<>`]+) -> type(Str);
AttrOther: . -> type(Other);

mode STYLE;
StyleEnd: '</' { closing = true; } -> type(TagOpen), mode(DEFAULT_MODE), pushMode(NAME);
Code: (~'<' | '<' ~'/')+ | '<';

mode SCRIPT;
ScriptEnd: '</' { closing = true; } -> type(TagOpen), mode(DEFAULT_MODE), pushMode(NAME);
Str: DQ_STRING | SQ_STRING | '`' (~[`\\] | '\\' .)* '`';
Lit: NUMBER | 'true' | 'false' | 'null' | 'undefined';
Type: 'any' | 'boolean' | 'number' | 'object' | 'string' | 'void';
Kw: 'async' | 'await' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'continue' | 'default' | 'delete' | 'do' | 'else'
    | 'export' | 'extends' | 'finally' | 'for' | 'function' | 'if' | 'import' | 'in' | 'instanceof' | 'let' | 'new'
    | 'of' | 'return' | 'super' | 'switch' | 'this' | 'throw' | 'try' | 'typeof' | 'var' | 'while' | 'yield';
Id: [a-zA-Z_$] [a-zA-Z_0-9$]*;
Punct: PUNCT;
ScriptWs: (BLANK | EOL) -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
ScriptOther: . -> type(Other);
