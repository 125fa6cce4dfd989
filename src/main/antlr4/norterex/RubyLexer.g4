lexer grammar RubyLexer;
import Common;

tokens { Str, Lit, Punct, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: '"' (~["\\] | '\\' .)* '"' | '\'' (~['\\] | '\\' .)* '\'' | '`' ~'`'* '`';
Lit: NUMBER | ':' IDENT [?!=]? | 'true' | 'false' | 'nil' | 'self';
Kw: 'BEGIN' | 'END' | 'alias' | 'and' | 'begin' | 'break' | 'case' | 'class' | 'def' | 'defined?' | 'do' | 'else' | 'elsif'
    | 'end' | 'ensure' | 'for' | 'if' | 'in' | 'module' | 'next' | 'not' | 'or' | 'redo' | 'rescue' | 'retry' | 'return'
    | 'super' | 'then' | 'undef' | 'unless' | 'until' | 'when' | 'while' | 'yield';
Id: ('@' '@'? | '$')? IDENT [?!]?;
Punct: PUNCT | [@$];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: HASH_COMMENT;
BlockComment: {getCharPositionInLine() == 0}? '=begin' .*? ('\n=end' ~[\r\n]* | EOF);
Other: .;
