lexer grammar SwiftLexer;
import Common;

tokens { Str, Lit, Punct, Attribute, Type, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: '"""' .*? '"""' | DQ_STRING;
Lit: NUMBER | 'true' | 'false' | 'nil';
Attribute: [@#] IDENT;
Type: 'Any' | 'AnyObject' | 'Array' | 'Bool' | 'Character' | 'Dictionary' | 'Double' | 'Float' | 'Int' | 'Int8' | 'Int16'
    | 'Int32' | 'Int64' | 'Optional' | 'Self' | 'Set' | 'String' | 'UInt' | 'UInt8' | 'UInt16' | 'UInt32' | 'UInt64'
    | 'Void';
Kw: 'as' | 'associatedtype' | 'async' | 'await' | 'break' | 'case' | 'catch' | 'class' | 'continue' | 'default' | 'defer'
    | 'deinit' | 'do' | 'else' | 'enum' | 'extension' | 'fallthrough' | 'fileprivate' | 'for' | 'func' | 'guard' | 'if'
    | 'import' | 'in' | 'init' | 'inout' | 'internal' | 'is' | 'let' | 'open' | 'operator' | 'private' | 'protocol'
    | 'public' | 'repeat' | 'rethrows' | 'return' | 'self' | 'static' | 'struct' | 'subscript' | 'super' | 'switch'
    | 'throw' | 'throws' | 'try' | 'typealias' | 'var' | 'where' | 'while';
Id: IDENT | '`' ~[`\r\n]+ '`' | '$' [0-9]+;
Punct: PUNCT;
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: '/*' (BlockComment | .)*? '*/';
Other: .;
