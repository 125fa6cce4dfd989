lexer grammar CSharpLexer;
import Common;

tokens { Directive, Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Directive: '#' [ \t]* [a-z]+ ~[\r\n]*;
Str: '$'? '@'? '"' (~["\\] | '\\' . | '""')* '"' | SQ_STRING;
Lit: NUMBER | 'true' | 'false' | 'null';
Type: 'bool' | 'byte' | 'char' | 'decimal' | 'double' | 'dynamic' | 'float' | 'int' | 'long' | 'object' | 'sbyte' | 'short'
    | 'string' | 'uint' | 'ulong' | 'ushort' | 'var' | 'void';
Kw: 'abstract' | 'as' | 'async' | 'await' | 'base' | 'break' | 'case' | 'catch' | 'checked' | 'class' | 'const' | 'continue'
    | 'default' | 'delegate' | 'do' | 'else' | 'enum' | 'event' | 'explicit' | 'extern' | 'finally' | 'fixed' | 'for'
    | 'foreach' | 'get' | 'goto' | 'if' | 'implicit' | 'in' | 'interface' | 'internal' | 'is' | 'lock' | 'namespace'
    | 'new' | 'operator' | 'out' | 'override' | 'params' | 'private' | 'protected' | 'public' | 'readonly' | 'record'
    | 'ref' | 'return' | 'sealed' | 'set' | 'sizeof' | 'static' | 'struct' | 'switch' | 'this' | 'throw' | 'try'
    | 'typeof' | 'unchecked' | 'unsafe' | 'using' | 'virtual' | 'volatile' | 'when' | 'where' | 'while' | 'yield';
Id: '@'? IDENT;
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
Other: .;
