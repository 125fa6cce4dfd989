lexer grammar ForthLexer;

Number: [-+]? ([0-9]+ ('.' [0-9]*)? | '$' [0-9a-fA-F]+ | '%' [01]+);
Punctuation: [:;];
Identifier: ~[ \t\r\n]+;
Whitespace: [ \t]+ -> skip;
Newline: ('\r'? '\n' | '\r') -> skip;
LineComment: '\\' ([ \t] ~[\r\n]*)?;
BlockComment: '(' [ \t\r\n] ~')'* ')';
