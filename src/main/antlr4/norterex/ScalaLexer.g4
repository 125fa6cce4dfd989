lexer grammar ScalaLexer;
import Common;

tokens { Str, Lit, Punct, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: IDENT? ('"""' .*? '"""' | DQ_STRING) | '\'' (~['\\\r\n] | '\\' .) '\'';
Lit: NUMBER | 'true' | 'false' | 'null';
Type: 'Any' | 'AnyRef' | 'AnyVal' | 'Array' | 'Boolean' | 'Byte' | 'Char' | 'Double' | 'Float' | 'Int' | 'List' | 'Long'
    | 'Map' | 'Nothing' | 'Option' | 'Seq' | 'Set' | 'Short' | 'String' | 'Unit';
Kw: 'abstract' | 'case' | 'catch' | 'class' | 'def' | 'do' | 'else' | 'enum' | 'extends' | 'final' | 'finally' | 'for'
    | 'forSome' | 'given' | 'if' | 'implicit' | 'import' | 'lazy' | 'match' | 'new' | 'object' | 'override' | 'package'
    | 'private' | 'protected' | 'return' | 'sealed' | 'super' | 'then' | 'this' | 'throw' | 'trait' | 'try' | 'type'
    | 'val' | 'var' | 'while' | 'with' | 'yield';
Id: IDENT | '`' ~[`\r\n]+ '`';
Punct: PUNCT | [#@];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (BlockComment | .)*? '*/';
Other: .;
