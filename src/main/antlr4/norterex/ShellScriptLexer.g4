lexer grammar ShellScriptLexer;

tokens { Shebang, Comment, Backtick, Kw, Escape, Var, U7, Dq, Sq, HereDoc, U11, Num, Punct, Word }

@members { private String hereEnd; }

Shebang: {getLine() == 1 && getCharPositionInLine() == 0}? '#!' ~[\r\n]*;
Comment: '#' ~[\r\n]*;
Backtick: '`' (~[`\\] | '\\' .)* '`';
Kw: 'break' | 'case' | 'continue' | 'declare' | 'do' | 'done' | 'elif' | 'else' | 'esac' | 'exit' | 'export' | 'fi' | 'for'
    | 'function' | 'if' | 'in' | 'local' | 'readonly' | 'return' | 'select' | 'then' | 'time' | 'until' | 'while';
Escape: '\\' .;
Var: VAR;
Dq: '"' -> pushMode(DQ);
Sq: '\'' ~'\''* '\'';
HereStart: '<<' '-'? [ \t]* (NAME | '\'' NAME '\'' | '"' NAME '"') { hereEnd = getText().replaceAll("[<\\-\\s'\"]", ""); }
    -> type(Punct);
Num: [0-9]+;
Punct: [|&;()<>{}[\]=!*?:,+%^$-];
Word: [a-zA-Z0-9_./~@%+:,-] [a-zA-Z0-9_./~@%+:,#-]*;
Ws: [ \t]+ -> skip;
Nl: ('\r'? '\n' | '\r') { if (hereEnd != null) pushMode(HERE); } -> skip;
Other: .;

mode DQ;
DqEnd: '"' -> type(Dq), popMode;
DqText: (~["\\$`]+ | [$`\\]) -> type(Dq);
DqEscape: '\\' . -> type(Escape);
DqVar: VAR -> type(Var);
DqBacktick: '`' (~[`\\] | '\\' .)* '`' -> type(Backtick);

mode HERE;
HereLine: (~[\r\n]+ ('\r'? '\n' | '\r')? | '\r'? '\n' | '\r')
    { if (getText().trim().equals(hereEnd)) { hereEnd = null; popMode(); } } -> type(HereDoc);

fragment NAME: [a-zA-Z_] [a-zA-Z0-9_]*;
fragment VAR: '$' (NAME | [0-9@#?$!*-]) | '${' ~[}\r\n]* '}';
