lexer grammar InnoSetupLexer;
import Common;

options { caseInsensitive = true; }

tokens { Section, CodeSection, Str, Lit, Punct, Id, Ws, Nl, Comment, CodeKw, CodeComment, CodeWs, CodeId, U14, CodeStr,
    CodePunct, CodeLit }

CodeSection: {getCharPositionInLine() == 0}? '[' [ \t]* 'code' [ \t]* ']' -> mode(CODE);
Section: {getCharPositionInLine() == 0}? '[' [ \t]* IDENT [ \t]* ']';
Comment: {getCharPositionInLine() == 0}? [ \t]* ';' ~[\r\n]*;
Str: '"' ~["\r\n]* '"';
Lit: [0-9]+ ('.' [0-9]+)* | 'yes' | 'no' | 'true' | 'false';
Id: IDENT;
Punct: PUNCT | [#@{}];
Ws: BLANK -> skip;
Nl: EOL -> skip;
Other: .;

mode CODE;
CodeEnd: {getCharPositionInLine() == 0}? '[' [ \t]* IDENT [ \t]* ']' -> type(Section), mode(DEFAULT_MODE);
CodeStr: ('\'' (~['\r\n] | '\'\'')* '\'' | '#' [0-9]+)+;
CodeLit: [0-9]+ ('.' [0-9]+)? | '$' [0-9a-f]+ | 'true' | 'false' | 'nil';
CodeKw: 'and' | 'array' | 'begin' | 'case' | 'const' | 'div' | 'do' | 'downto' | 'else' | 'end' | 'except' | 'exit'
    | 'finally' | 'for' | 'function' | 'if' | 'mod' | 'not' | 'of' | 'or' | 'procedure' | 'program' | 'record'
    | 'repeat' | 'shl' | 'shr' | 'then' | 'to' | 'try' | 'type' | 'until' | 'var' | 'while' | 'with' | 'xor';
CodeId: IDENT;
CodePunct: PUNCT | [@^];
CodeWs: (BLANK | EOL) -> skip;
CodeComment: SLASH_COMMENT | '{' ~'}'* '}' | '(*' .*? '*)';
CodeOther: . -> type(Other);
