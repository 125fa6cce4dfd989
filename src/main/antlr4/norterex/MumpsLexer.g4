lexer grammar MumpsLexer;

options { caseInsensitive = true; }

tokens { Label, Str, Lit, Punct, Kw, Id, Ws, Nl, Comment }

Label: {getCharPositionInLine() == 0}? [%a-z0-9]+;
Str: '"' (~["\r\n] | '""')* '"';
Lit: [0-9]+ ('.' [0-9]+)? ('e' [+-]? [0-9]+)?;
Kw: 'break' | 'close' | 'do' | 'else' | 'for' | 'goto' | 'halt' | 'hang' | 'if' | 'job' | 'kill' | 'lock' | 'merge' | 'new'
    | 'open' | 'quit' | 'read' | 'set' | 'tcommit' | 'trollback' | 'tstart' | 'use' | 'view' | 'write' | 'xecute';
Id: [%$^]* [a-z%] [a-z0-9]*;
Punct: [-+*/\\#_=<>'&!?@:,.()[\]];
Ws: [ \t]+ -> skip;
Nl: ('\r'? '\n' | '\r') -> skip;
Comment: ';' ~[\r\n]*;
Other: .;
