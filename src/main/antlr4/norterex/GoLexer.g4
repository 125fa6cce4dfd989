lexer grammar GoLexer;
import Common;

tokens { Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: DQ_STRING | SQ_STRING | '`' ~'`'* '`';
Lit: NUMBER | 'true' | 'false' | 'nil' | 'iota';
Type: 'any' | 'bool' | 'byte' | 'complex64' | 'complex128' | 'error' | 'float32' | 'float64' | 'int' | 'int8' | 'int16'
    | 'int32' | 'int64' | 'rune' | 'string' | 'uint' | 'uint8' | 'uint16' | 'uint32' | 'uint64' | 'uintptr';
Kw: 'break' | 'case' | 'chan' | 'const' | 'continue' | 'default' | 'defer' | 'else' | 'fallthrough' | 'for' | 'func'
    | 'go' | 'goto' | 'if' | 'import' | 'interface' | 'map' | 'package' | 'range' | 'return' | 'select' | 'struct'
    | 'switch' | 'type' | 'var';
Id: IDENT;
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
Other: .;
