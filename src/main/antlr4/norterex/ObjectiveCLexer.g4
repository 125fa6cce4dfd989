lexer grammar ObjectiveCLexer;
import Common;

tokens { Directive, Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Directive: '#' [ \t]* [a-z]+ ('\\' EOL | ~[\r\n])*;
Str: '@'? DQ_STRING | SQ_STRING;
Lit: NUMBER | 'YES' | 'NO' | 'nil' | 'Nil' | 'NULL' | 'true' | 'false';
Type: 'BOOL' | 'char' | 'Class' | 'double' | 'float' | 'id' | 'instancetype' | 'int' | 'long' | 'NSInteger' | 'NSString'
    | 'NSUInteger' | 'SEL' | 'short' | 'signed' | 'unsigned' | 'void';
Kw: '@' IDENT | 'auto' | 'break' | 'case' | 'const' | 'continue' | 'default' | 'do' | 'else' | 'enum' | 'extern' | 'for'
    | 'goto' | 'if' | 'inline' | 'register' | 'return' | 'self' | 'sizeof' | 'static' | 'struct' | 'super' | 'switch'
    | 'typedef' | 'union' | 'volatile' | 'while';
Id: IDENT;
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
Other: .;
