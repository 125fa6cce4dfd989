lexer grammar ZigLexer;
import Common;

tokens { Str, Lit, Punct, Kw, Type, Id, Ws, Nl, LineComment }

Str: DQ_STRING | SQ_STRING | ('\\\\' ~[\r\n]*);
Lit: NUMBER | 'true' | 'false' | 'null' | 'undefined';
Kw: '@' IDENT | 'align' | 'allowzero' | 'and' | 'anyframe' | 'asm' | 'async' | 'await' | 'break' | 'catch' | 'comptime'
    | 'const' | 'continue' | 'defer' | 'else' | 'enum' | 'errdefer' | 'error' | 'export' | 'extern' | 'fn' | 'for' | 'if'
    | 'inline' | 'noalias' | 'or' | 'orelse' | 'packed' | 'pub' | 'resume' | 'return' | 'struct' | 'suspend' | 'switch'
    | 'test' | 'threadlocal' | 'try' | 'union' | 'unreachable' | 'usingnamespace' | 'var' | 'volatile' | 'while';
Type: [iu] [0-9]+ | 'anyerror' | 'anyopaque' | 'anytype' | 'bool' | 'c_int' | 'comptime_float' | 'comptime_int' | 'f16'
    | 'f32' | 'f64' | 'f128' | 'isize' | 'noreturn' | 'type' | 'usize' | 'void';
Id: IDENT | '@"' ~["\r\n]* '"';
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
Other: .;
