lexer grammar JavaLexer;
import Common;

tokens { Str, Chr, TextBlock, U4, Lit, Punct, Id, Type, Kw, Annotation, U11, Comment, Ws, U14, DocTag, U16, DocLink,
    DocParam }

@members { private boolean param; }

TextBlock: '"""' ('\\' . | .)*? '"""';
Str: DQ_STRING;
Chr: SQ_STRING;
Lit: NUMBER | 'true' | 'false' | 'null';
Type: 'boolean' | 'byte' | 'char' | 'double' | 'float' | 'int' | 'long' | 'short' | 'var' | 'void';
Kw: 'abstract' | 'assert' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'continue' | 'default' | 'do' | 'else'
    | 'enum' | 'extends' | 'final' | 'finally' | 'for' | 'goto' | 'if' | 'implements' | 'import' | 'instanceof'
    | 'interface' | 'native' | 'new' | 'non-sealed' | 'package' | 'permits' | 'private' | 'protected' | 'public'
    | 'record' | 'return' | 'sealed' | 'static' | 'strictfp' | 'super' | 'switch' | 'synchronized' | 'this' | 'throw'
    | 'throws' | 'transient' | 'try' | 'volatile' | 'while' | 'yield';
Annotation: '@' IDENT ('.' IDENT)*;
Id: IDENT | '$' [a-zA-Z_0-9$]*;
Punct: PUNCT;
Ws: (BLANK | EOL) -> skip;
Comment: SLASH_COMMENT | '/*' (~'*' .*?)? '*/';
DocStart: '/**' -> type(Comment), pushMode(DOC);
Other: .;

mode DOC;
DocEnd: '*/' -> type(Comment), popMode;
DocTag: '@' [a-zA-Z]+ { param = getText().equals("@param"); };
DocParam: {param}? '<'? IDENT '>'? { param = false; };
DocLink: '{@link' 'plain'? [ \t] ~'}'* '}';
DocWs: (BLANK | EOL) -> skip;
DocText: (~[@{* \t\r\n]+ | [@{*]) { param = false; } -> type(Comment);
