lexer grammar VerilogLexer;
import Common;

tokens { Str, Lit, SystemTask, U4, Kw, Punct, Id, Directive, Ws, Nl, LineComment, BlockComment }

Str: DQ_STRING;
Lit: [0-9] [0-9_]* ('.' [0-9_]+)? | [0-9]* '\'' [sS]? [bBoOdDhH] [0-9a-fA-FxXzZ_?]+ | '\'' [01xXzZ];
SystemTask: '$' IDENT;
Kw: 'always' | 'always_comb' | 'always_ff' | 'and' | 'assign' | 'automatic' | 'begin' | 'bit' | 'case' | 'casex' | 'casez'
    | 'default' | 'defparam' | 'else' | 'end' | 'endcase' | 'endfunction' | 'endgenerate' | 'endmodule' | 'endtask'
    | 'for' | 'forever' | 'function' | 'generate' | 'genvar' | 'if' | 'initial' | 'inout' | 'input' | 'int' | 'integer'
    | 'localparam' | 'logic' | 'module' | 'negedge' | 'or' | 'output' | 'parameter' | 'posedge' | 'real' | 'reg'
    | 'repeat' | 'signed' | 'task' | 'time' | 'tri' | 'unsigned' | 'while' | 'wire';
Punct: PUNCT | [#@$];
Id: IDENT ('$' | [a-zA-Z0-9_])* | '\\' ~[ \t\r\n]+;
Directive: '`' IDENT | '(*' .*? '*)';
Ws: BLANK -> skip;
Nl: EOL -> skip;
LineComment: SLASH_COMMENT;
BlockComment: C_COMMENT;
Other: .;
