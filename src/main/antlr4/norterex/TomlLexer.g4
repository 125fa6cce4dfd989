lexer grammar TomlLexer;

tokens { Comment, Ws, Basic, Literal, Lit, Key, Punct, Nl, MultiBasic, MultiLiteral, Escape, Invalid }

Comment: '#' ~[\r\n]*;
Ws: [ \t]+ -> skip;
MultiBasic: '"""' ('\\' . | .)*? '"""' '"'?'"'?;
MultiLiteral: '\'\'\'' .*? '\'\'\'' '\''? '\''?;
BasicOpen: '"' -> type(Basic), pushMode(BASIC);
Literal: '\'' ~['\r\n]* '\'';
Lit: [+-]? ([0-9] [0-9a-zA-Z_.:+-]* | 'inf' | 'nan') | 'true' | 'false';
Key: [a-zA-Z0-9_-]+;
Punct: [[\]{}=.,];
Nl: ('\r'? '\n' | '\r') -> skip;
Invalid: '\'' ~['\r\n]*;
Other: .;

mode BASIC;
BasicClose: '"' -> type(Basic), popMode;
Escape: '\\' ([btnfr"\\] | 'u' HEX HEX HEX HEX | 'U' HEX HEX HEX HEX HEX HEX HEX HEX);
BadEscape: '\\' .? -> type(Invalid);
BasicText: ~["\\\r\n]+ -> type(Basic);
Unterminated: ('\r'? '\n' | '\r') -> type(Invalid), popMode;

fragment HEX: [0-9a-fA-F];
