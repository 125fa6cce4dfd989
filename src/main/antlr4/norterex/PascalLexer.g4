lexer grammar PascalLexer;
import Common;

options { caseInsensitive = true; }

tokens { Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: ('\'' (~['\r\n] | '\'\'')* '\'' | '#' [0-9]+)+;
Lit: NUMBER | '$' [0-9a-f]+ | 'true' | 'false' | 'nil';
Type: 'boolean' | 'byte' | 'cardinal' | 'char' | 'double' | 'extended' | 'int64' | 'integer' | 'longint' | 'real'
    | 'shortint' | 'single' | 'smallint' | 'string' | 'word';
Kw: 'and' | 'array' | 'begin' | 'case' | 'class' | 'const' | 'constructor' | 'destructor' | 'div' | 'do' | 'downto'
    | 'else' | 'end' | 'except' | 'file' | 'finally' | 'for' | 'function' | 'goto' | 'if' | 'implementation' | 'in'
    | 'inherited' | 'interface' | 'label' | 'mod' | 'not' | 'object' | 'of' | 'or' | 'private' | 'procedure' | 'program'
    | 'property' | 'protected' | 'public' | 'raise' | 'record' | 'repeat' | 'set' | 'shl' | 'shr' | 'then' | 'to' | 'try'
    | 'type' | 'unit' | 'until' | 'uses' | 'var' | 'while' | 'with' | 'xor';
Id: '&'? IDENT;
Punct: PUNCT | [@^];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '{' ~'}'* '}' | '(*' .*? '*)';
Other: .;
