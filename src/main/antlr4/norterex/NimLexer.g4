lexer grammar NimLexer;
import Common;

tokens { Str, Pragma, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: [rR]? ('"""' .*? '"""' | DQ_STRING) | SQ_STRING;
Pragma: '{.' .*? '.}';
Lit: NUMBER ('\'' [a-z0-9]+)? | 'true' | 'false' | 'nil';
Type: 'bool' | 'char' | 'cstring' | 'float' | 'float32' | 'float64' | 'int' | 'int8' | 'int16' | 'int32' | 'int64' | 'seq'
    | 'string' | 'uint' | 'uint8' | 'uint16' | 'uint32' | 'uint64' | 'void';
Kw: 'addr' | 'and' | 'as' | 'asm' | 'bind' | 'block' | 'break' | 'case' | 'cast' | 'concept' | 'const' | 'continue'
    | 'converter' | 'defer' | 'discard' | 'distinct' | 'div' | 'do' | 'echo' | 'elif' | 'else' | 'end' | 'enum' | 'except'
    | 'export' | 'finally' | 'for' | 'from' | 'func' | 'if' | 'import' | 'in' | 'include' | 'interface' | 'is' | 'isnot'
    | 'iterator' | 'let' | 'macro' | 'method' | 'mixin' | 'mod' | 'not' | 'notin' | 'object' | 'of' | 'or' | 'out'
    | 'proc' | 'ptr' | 'raise' | 'ref' | 'return' | 'shl' | 'shr' | 'static' | 'template' | 'try' | 'tuple' | 'type'
    | 'using' | 'var' | 'when' | 'while' | 'xor' | 'yield';
Id: IDENT | '`' ~[`\r\n]+ '`';
Punct: PUNCT | [@$];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: HASH_COMMENT;
BlockComment: '#[' (BlockComment | .)*? ']#';
Other: .;
