lexer grammar XmlLexer;

tokens { TagOpen, Comment, U3, Text, U5, Entity, TagClose, U8, U9, AttrName, Eq, Ws, U13, DqValue, SqValue, U16, TagName,
    CData }

Comment: '<!--' .*? '-->';
CData: '<![CDATA[' .*? ']]>';
TagOpen: ('<' [/?!]?) -> pushMode(NAME);
Entity: '&' ('#' [0-9]+ | '#x' [0-9a-fA-F]+ | NAME) ';';
Text: ~[<&]+;
Other: .;

mode NAME;
TagName: NAME -> mode(ATTRS);
NameWs: [ \t\r\n]+ -> skip;
NameOther: . -> type(Other), mode(ATTRS);

mode ATTRS;
TagClose: [/?]? '>' -> popMode;
AttrName: NAME;
Eq: '=';
Ws: [ \t\r\n]+ -> skip;
DqValue: '"' ~'"'* '"';
SqValue: '\'' ~'\''* '\'';
AttrOther: . -> type(Other);

fragment NAME: [a-zA-Z_:] [a-zA-Z0-9_:.-]*;
