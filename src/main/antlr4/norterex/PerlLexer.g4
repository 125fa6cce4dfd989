lexer grammar PerlLexer;
import Common;

tokens { Shebang, Str, Lit, Punct, Kw, Id, Ws, Nl, LineComment, Pod }

Shebang: {getLine() == 1 && getCharPositionInLine() == 0}? '#!' ~[\r\n]* | '__END__' | '__DATA__';
Str: '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' | '`' ~'`'* '`';
Lit: NUMBER;
Kw: 'and' | 'cmp' | 'die' | 'do' | 'else' | 'elsif' | 'eq' | 'for' | 'foreach' | 'ge' | 'gt' | 'if' | 'last' | 'le'
    | 'local' | 'lt' | 'my' | 'ne' | 'next' | 'no' | 'not' | 'or' | 'our' | 'package' | 'print' | 'redo' | 'require'
    | 'return' | 'say' | 'sub' | 'unless' | 'until' | 'use' | 'while' | 'xor';
Id: [$@%&]? IDENT ('::' IDENT)* | '$' [0-9_!@/\\,;.&] ;
Punct: PUNCT | [$@%\\];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: HASH_COMMENT;
Pod: {getCharPositionInLine() == 0}? '=' [a-zA-Z] .*? ('\n=cut' ~[\r\n]* | EOF);
Other: .;
