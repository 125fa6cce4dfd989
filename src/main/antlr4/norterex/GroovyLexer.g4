lexer grammar GroovyLexer;
import Common;

tokens { Str, SqStr, Lit, Punct, Id, Type, Kw, U8, Annotation, Ws, Nl, LineComment, BlockComment, Shebang, DocTag }

Shebang: {getLine() == 1 && getCharPositionInLine() == 0}? '#!' ~[\r\n]*;
Str: '"""' ('\\' . | .)*? '"""' | DQ_STRING | '$/' .*? '/$';
SqStr: '\'\'\'' ('\\' . | .)*? '\'\'\'' | SQ_STRING;
Lit: NUMBER | 'true' | 'false' | 'null';
Type: 'boolean' | 'byte' | 'char' | 'def' | 'double' | 'float' | 'int' | 'long' | 'short' | 'var' | 'void';
Kw: 'abstract' | 'as' | 'assert' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'continue' | 'default' | 'do' | 'else'
    | 'enum' | 'extends' | 'final' | 'finally' | 'for' | 'goto' | 'if' | 'implements' | 'import' | 'in' | 'instanceof'
    | 'interface' | 'native' | 'new' | 'package' | 'private' | 'protected' | 'public' | 'return' | 'static' | 'super'
    | 'switch' | 'synchronized' | 'this' | 'throw' | 'throws' | 'trait' | 'transient' | 'try' | 'volatile' | 'while';
Annotation: '@' IDENT ('.' IDENT)*;
Id: IDENT | '$' [a-zA-Z_0-9$]*;
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (~'*' .*?)? '*/';
DocStart: '/**' -> type(BlockComment), pushMode(DOC);
Other: .;

mode DOC;
DocEnd: '*/' -> type(BlockComment), popMode;
DocTag: '@' [a-zA-Z]+;
DocText: (~[@*]+ | [@*]) -> type(BlockComment);
