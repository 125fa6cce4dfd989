lexer grammar ErbLexer;
import Common;

tokens { ErbOpen, TagOpen, U3, Comment, TagClose, RubyPunct, TagName, Text, RubyLit, ErbClose, RubyId, Eq, AttrName, U14,
    Ws, U16, Entity, U18, U19, U20, U21, U22, Str }

Comment: '<!--' .*? '-->' | '<%#' .*? '%>';
ErbOpen: '<%' [=-]? -> pushMode(RUBY);
TagOpen: '<' [/!]? -> pushMode(NAME);
Entity: '&' ('#' [0-9]+ | '#' [xX] [0-9a-fA-F]+ | [a-zA-Z] [a-zA-Z0-9]*) ';';
Text: ~[<&]+;
Other: .;

mode NAME;
TagName: [a-zA-Z] [a-zA-Z0-9-]* -> mode(ATTRS);
NameOther: . -> type(Other), mode(ATTRS);

mode ATTRS;
TagClose: '/'? '>' -> popMode;
AttrErbOpen: '<%' [=-]? -> type(ErbOpen), pushMode(RUBY);
AttrName: [a-zA-Z_:@] [a-zA-Z0-9_:.-]*;
Eq: '=';
Ws: [ \t\r\n]+ -> skip;
AttrValue: ('"' ~'"'* '"' | '\'' ~'\''* '\'') -> type(Str);
AttrOther: . -> type(Other);

mode RUBY;
ErbClose: '-'? '%>' -> popMode;
RubyStr: ('"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'') -> type(Str);
RubyLit: NUMBER | ':' IDENT | 'true' | 'false' | 'nil';
RubyId: [@$]* IDENT [?!]?;
RubyPunct: PUNCT | '|';
RubyWs: (BLANK | EOL) -> skip;
RubyComment: '#' (~[%\r\n] | '%' ~'>')* -> type(Comment);
RubyOther: . -> type(Other);
