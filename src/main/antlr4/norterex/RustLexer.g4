lexer grammar RustLexer;
import Common;

tokens { Attribute, Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Attribute: '#' '!'? '[' ~[\]\r\n]* ']';
Str: 'b'? ('"' (~["\\] | '\\' .)* '"' | '\'' (~['\\\r\n] | '\\' ~[\r\n] [0-9a-fA-F{}]*) '\'')
    | 'b'? 'r' (RAW | '#' RAW '#' | '##' RAW '##');
Lit: NUMBER | 'true' | 'false';
Type: 'bool' | 'char' | 'f32' | 'f64' | 'i8' | 'i16' | 'i32' | 'i64' | 'i128' | 'isize' | 'Option' | 'Result' | 'Self'
    | 'str' | 'String' | 'u8' | 'u16' | 'u32' | 'u64' | 'u128' | 'usize' | 'Vec';
Kw: 'as' | 'async' | 'await' | 'break' | 'const' | 'continue' | 'crate' | 'dyn' | 'else' | 'enum' | 'extern' | 'fn' | 'for'
    | 'if' | 'impl' | 'in' | 'let' | 'loop' | 'match' | 'mod' | 'move' | 'mut' | 'pub' | 'ref' | 'return' | 'self'
    | 'static' | 'struct' | 'super' | 'trait' | 'type' | 'unsafe' | 'use' | 'where' | 'while';
Id: '\''? IDENT;
Punct: PUNCT | [#$@];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (BlockComment | .)*? '*/';
Other: .;

fragment RAW: '"' .*? '"';
