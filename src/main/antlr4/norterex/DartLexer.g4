lexer grammar DartLexer;
import Common;

tokens { Str, Lit, Punct, Type, Kw, Annotation, Id, Ws, Nl, LineComment, BlockComment }

Str: 'r'? ('"""' .*? '"""' | '\'\'\'' .*? '\'\'\'' | DQ_STRING | SQ_STRING);
Lit: NUMBER | 'true' | 'false' | 'null';
Type: 'bool' | 'double' | 'dynamic' | 'int' | 'List' | 'Map' | 'num' | 'Object' | 'Set' | 'String' | 'var' | 'void';
Kw: 'abstract' | 'as' | 'assert' | 'async' | 'await' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'continue'
    | 'default' | 'do' | 'else' | 'enum' | 'export' | 'extends' | 'extension' | 'factory' | 'final' | 'finally' | 'for'
    | 'get' | 'if' | 'implements' | 'import' | 'in' | 'is' | 'late' | 'library' | 'mixin' | 'new' | 'part' | 'required'
    | 'return' | 'set' | 'static' | 'super' | 'switch' | 'this' | 'throw' | 'try' | 'typedef' | 'while' | 'with' | 'yield';
Annotation: '@' IDENT;
Id: '$'? IDENT;
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
Other: .;
