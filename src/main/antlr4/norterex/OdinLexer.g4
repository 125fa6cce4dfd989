lexer grammar OdinLexer;
import Common;

tokens { Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: DQ_STRING | SQ_STRING | '`' ~'`'* '`';
Lit: NUMBER | 'true' | 'false' | 'nil';
Type: 'bool' | 'b8' | 'b16' | 'b32' | 'b64' | 'int' | 'i8' | 'i16' | 'i32' | 'i64' | 'i128' | 'uint' | 'u8' | 'u16' | 'u32'
    | 'u64' | 'u128' | 'uintptr' | 'f16' | 'f32' | 'f64' | 'complex64' | 'complex128' | 'rune' | 'string' | 'cstring'
    | 'rawptr' | 'typeid' | 'any';
Kw: 'bit_set' | 'break' | 'case' | 'cast' | 'context' | 'continue' | 'defer' | 'distinct' | 'do' | 'dynamic' | 'else'
    | 'enum' | 'fallthrough' | 'for' | 'foreign' | 'if' | 'import' | 'in' | 'map' | 'matrix' | 'not_in' | 'or_else'
    | 'or_return' | 'package' | 'proc' | 'return' | 'struct' | 'switch' | 'transmute' | 'union' | 'using' | 'when'
    | 'where';
Id: IDENT;
Punct: PUNCT | [#@$];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (BlockComment | .)*? '*/';
Other: .;
