lexer grammar Vhdl93Lexer;
import Common;

options { caseInsensitive = true; }

tokens { Str, Lit, Punct, Kw, Id, Ws, Nl, LineComment, BlockComment }

Str: '"' (~["\r\n] | '""')* '"';
Lit: [0-9] [0-9_]* ('#' [0-9a-f_.]+ '#' | ('.' [0-9_]+)? ('e' [+-]? [0-9]+)?) | [box] '"' [0-9a-f_]* '"'
    | '\'' . '\'';
Kw: 'abs' | 'access' | 'after' | 'alias' | 'all' | 'and' | 'architecture' | 'array' | 'assert' | 'attribute' | 'begin'
    | 'block' | 'body' | 'buffer' | 'bus' | 'case' | 'component' | 'configuration' | 'constant' | 'disconnect'
    | 'downto' | 'else' | 'elsif' | 'end' | 'entity' | 'exit' | 'file' | 'for' | 'function' | 'generate' | 'generic'
    | 'group' | 'guarded' | 'if' | 'impure' | 'in' | 'inertial' | 'inout' | 'is' | 'label' | 'library' | 'linkage'
    | 'literal' | 'loop' | 'map' | 'mod' | 'nand' | 'new' | 'next' | 'nor' | 'not' | 'null' | 'of' | 'on' | 'open'
    | 'or' | 'others' | 'out' | 'package' | 'port' | 'postponed' | 'procedure' | 'process' | 'pure' | 'range'
    | 'record' | 'register' | 'reject' | 'rem' | 'report' | 'return' | 'rol' | 'ror' | 'select' | 'severity' | 'signal'
    | 'shared' | 'sla' | 'sll' | 'sra' | 'srl' | 'subtype' | 'then' | 'to' | 'transport' | 'type' | 'unaffected'
    | 'units' | 'until' | 'use' | 'variable' | 'wait' | 'when' | 'while' | 'with' | 'xnor' | 'xor';
Id: IDENT | '\\' ~[\\\r\n]+ '\\';
Punct: PUNCT | [#'];
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: '--' ~[\r\n]*;
BlockComment: C_COMMENT;
Other: .;
