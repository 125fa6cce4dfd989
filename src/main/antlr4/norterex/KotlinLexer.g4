lexer grammar KotlinLexer;
import Common;

tokens { Str, Lit, Punct, QuotedId, Type, Kw, Annotation, Label, Id, Ws, Nl, LineComment, BlockComment }

Str: '"""' .*? '"""' | DQ_STRING | SQ_STRING;
Lit: NUMBER | 'true' | 'false' | 'null';
QuotedId: '`' ~[`\r\n]+ '`';
Type: 'Any' | 'Array' | 'Boolean' | 'Byte' | 'Char' | 'Double' | 'Float' | 'Int' | 'List' | 'Long' | 'Map' | 'Nothing'
    | 'Set' | 'Short' | 'String' | 'Unit';
Kw: 'abstract' | 'as' | 'break' | 'by' | 'catch' | 'class' | 'companion' | 'const' | 'continue' | 'data' | 'do' | 'else'
    | 'enum' | 'final' | 'finally' | 'for' | 'fun' | 'if' | 'import' | 'in' | 'init' | 'inline' | 'interface'
    | 'internal' | 'is' | 'lateinit' | 'object' | 'open' | 'operator' | 'override' | 'package' | 'private' | 'protected'
    | 'public' | 'return' | 'sealed' | 'super' | 'suspend' | 'this' | 'throw' | 'try' | 'typealias' | 'val' | 'var'
    | 'when' | 'where' | 'while';
Annotation: '@' IDENT;
Label: IDENT '@';
Id: IDENT;
Punct: PUNCT | '$';
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (BlockComment | .)*? '*/';
Other: .;
