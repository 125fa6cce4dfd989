lexer grammar SqlLexer;
import Common;

options { caseInsensitive = true; }

tokens { MetaCommand, Str, Lit, Punct, Kw, Id, Ws, Nl, LineComment, BlockComment }

MetaCommand: {getCharPositionInLine() == 0}? '\\' [a-z!?] ~[\r\n]*;
Str: ([nx]? '\'' (~'\'' | '\'\'')* '\'')+;
Lit: NUMBER | 'true' | 'false' | 'null';
Kw: 'add' | 'all' | 'alter' | 'and' | 'as' | 'asc' | 'begin' | 'between' | 'by' | 'case' | 'check' | 'column' | 'commit'
    | 'constraint' | 'create' | 'cross' | 'database' | 'default' | 'delete' | 'desc' | 'distinct' | 'drop' | 'else'
    | 'end' | 'exists' | 'foreign' | 'from' | 'full' | 'group' | 'having' | 'if' | 'in' | 'index' | 'inner' | 'insert'
    | 'into' | 'is' | 'join' | 'key' | 'left' | 'like' | 'limit' | 'not' | 'offset' | 'on' | 'or' | 'order' | 'outer'
    | 'primary' | 'references' | 'right' | 'rollback' | 'select' | 'set' | 'table' | 'then' | 'union' | 'unique'
    | 'update' | 'values' | 'view' | 'when' | 'where' | 'with';
Id: [@:]? IDENT | '"' ~'"'* '"' | '`' ~'`'* '`' | '[' ~[\]\r\n]* ']';
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: '--' ~[\r\n]*;
BlockComment: C_COMMENT;
Other: .;
