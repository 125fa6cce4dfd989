lexer grammar VLexer;
import Common;

tokens { Directive, Str, Lit, Punct, Type, Kw, Attribute, Id, Unterminated, Ws, Nl, LineComment, BlockComment,
    CompileTime }

Directive: {getCharPositionInLine() == 0}? '#' [a-z]+ ~[\r\n]*;
Str: [rc]? (DQ_STRING | SQ_STRING) | '`' (~[`\\\r\n] | '\\' .) '`';
Unterminated: [rc]? ('"' (~["\\\r\n] | '\\' .)* | '\'' (~['\\\r\n] | '\\' .)*);
Lit: NUMBER | 'true' | 'false' | 'none';
Type: 'any' | 'bool' | 'byte' | 'f32' | 'f64' | 'i8' | 'i16' | 'i32' | 'i64' | 'int' | 'isize' | 'rune' | 'string' | 'u8'
    | 'u16' | 'u32' | 'u64' | 'usize' | 'voidptr';
Kw: 'as' | 'asm' | 'assert' | 'atomic' | 'break' | 'const' | 'continue' | 'defer' | 'else' | 'enum' | 'fn' | 'for' | 'go'
    | 'goto' | 'if' | 'import' | 'in' | 'interface' | 'is' | 'lock' | 'match' | 'module' | 'mut' | 'or' | 'pub'
    | 'return' | 'rlock' | 'select' | 'shared' | 'sizeof' | 'spawn' | 'static' | 'struct' | 'type' | 'typeof' | 'union'
    | 'unsafe';
Attribute: '@[' ~[\]\r\n]* ']' | {getCharPositionInLine() == 0}? '[' IDENT (':' ~[\]\r\n]*)? ']';
CompileTime: '$' IDENT;
Id: '@'? IDENT;
Punct: PUNCT | [#$@];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (BlockComment | .)*? '*/';
Other: .;
