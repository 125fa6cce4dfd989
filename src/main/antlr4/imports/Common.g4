lexer grammar Common;

fragment IDENT: [a-zA-Z_] [a-zA-Z_0-9]*;
fragment DQ_STRING: '"' (~["\\\r\n] | '\\' .)* '"';
fragment SQ_STRING: '\'' (~['\\\r\n] | '\\' .)* '\'';
fragment NUMBER: ('0' [xX] [0-9a-fA-F_]+ | '0' [bB] [01_]+ | [0-9] [0-9_]* ('.' [0-9] [0-9_]*)? ([eE] [+-]? [0-9]+)?) [a-zA-Z_0-9]*;
fragment SLASH_COMMENT: '//' ~[\r\n]*;
fragment C_COMMENT: '/*' .*? '*/';
fragment HASH_COMMENT: '#' ~[\r\n]*;
fragment PUNCT: [-+*/%=&|^!~<>?:.,;(){}[\]];
fragment BLANK: [ \t\f]+;
fragment EOL: '\r'? '\n' | '\r';
