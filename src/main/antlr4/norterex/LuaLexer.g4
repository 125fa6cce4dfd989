lexer grammar LuaLexer;
import Common;

tokens { Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: DQ_STRING | SQ_STRING | '[' '='* '[' .*? ']' '='* ']';
Lit: NUMBER | 'true' | 'false' | 'nil';
Type: 'any' | 'auto' | 'boolean' | 'byte' | 'cstring' | 'float32' | 'float64' | 'int8' | 'int16' | 'int32' | 'int64'
    | 'integer' | 'number' | 'pointer' | 'record' | 'string' | 'uint8' | 'uint16' | 'uint32' | 'uint64' | 'void';
Kw: 'and' | 'break' | 'do' | 'else' | 'elseif' | 'end' | 'for' | 'function' | 'global' | 'goto' | 'if' | 'in' | 'local'
    | 'not' | 'or' | 'repeat' | 'return' | 'then' | 'until' | 'while';
Id: IDENT;
Punct: PUNCT | '#';
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: '--' ~[\r\n]*;
BlockComment: '--[' '='* '[' .*? ']' '='* ']';
Other: .;
