lexer grammar JavaScriptLexer;
import Common;

tokens { Str, Template, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment, DocTag }

Str: DQ_STRING | SQ_STRING;
Template: '`' (~[`\\] | '\\' .)* '`';
Lit: NUMBER | 'true' | 'false' | 'null' | 'undefined' | 'NaN' | 'Infinity';
Type: 'any' | 'bigint' | 'boolean' | 'never' | 'number' | 'object' | 'string' | 'symbol' | 'unknown' | 'void';
Kw: 'abstract' | 'as' | 'async' | 'await' | 'break' | 'case' | 'catch' | 'class' | 'const' | 'constructor' | 'continue'
    | 'debugger' | 'declare' | 'default' | 'delete' | 'do' | 'else' | 'enum' | 'export' | 'extends' | 'finally' | 'for'
    | 'from' | 'function' | 'get' | 'if' | 'implements' | 'import' | 'in' | 'instanceof' | 'interface' | 'keyof' | 'let'
    | 'namespace' | 'new' | 'of' | 'private' | 'protected' | 'public' | 'readonly' | 'return' | 'set' | 'static'
    | 'super' | 'switch' | 'this' | 'throw' | 'try' | 'type' | 'typeof' | 'var' | 'while' | 'with' | 'yield';
Id: [a-zA-Z_$] [a-zA-Z_0-9$]* | '#' IDENT;
Punct: PUNCT | '@';
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (~'*' .*?)? '*/';
DocStart: '/**' -> type(BlockComment), pushMode(DOC);
Other: .;

mode DOC;
DocEnd: '*/' -> type(BlockComment), popMode;
DocTag: '@' [a-zA-Z]+;
DocText: (~[@*]+ | [@*]) -> type(BlockComment);
