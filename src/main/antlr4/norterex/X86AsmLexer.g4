lexer grammar X86AsmLexer;
import Common;

options { caseInsensitive = true; }

tokens { Str, Lit, Punct, Instruction, Register, Type, Directive, Id, Ws, Nl, Comment }

Str: DQ_STRING | SQ_STRING | '`' ~'`'* '`';
Lit: NUMBER | '$' [0-9a-f]+;
Instruction: 'adc' | 'add' | 'and' | 'call' | 'cbw' | 'cdq' | 'clc' | 'cld' | 'cli' | 'cmov' CC | 'cmp' | 'cmps' [bwdq]
    | 'cqo' | 'cwd' | 'dec' | 'div' | 'enter' | 'hlt' | 'idiv' | 'imul' | 'in' | 'inc' | 'int' | 'invoke' | 'iret' | 'j' CC
    | 'jmp' | 'jecxz' | 'lea' | 'leave' | 'lods' [bwdq] | 'loop' ('e' | 'ne' | 'nz' | 'z')? | 'mov' | 'movabs' | 'movs' [bwdqx]
    | 'movzx' | 'mul' | 'neg' | 'nop' | 'not' | 'or' | 'out' | ('pop' | 'push') ('a' | 'ad' | 'f' | 'fd' | 'fq')? | 'rcl'
    | 'rcr' | 'rep' ('e' | 'ne' | 'nz' | 'z')? | 'ret' | 'rol' | 'ror' | 'sal' | 'sar' | 'sbb' | 'scas' [bwdq] | 'set' CC
    | 'shl' | 'shr' | 'stc' | 'std' | 'sti' | 'stos' [bwdq] | 'sub' | 'syscall' | 'test' | 'xchg' | 'xor';
Register: [re]? [abcd] 'x' | [abcd] [lh] | [re]? ('si' | 'di' | 'sp' | 'bp') | ('si' | 'di' | 'sp' | 'bp') 'l'
    | 'r' ([89] | '1' [0-5]) [dwb]? | [cdefgs] 's' | 'rip' | 'eip' | [xyz] 'mm' [0-9]+ | 'st' [0-7]?;
Type: 'byte' | 'word' | 'dword' | 'qword' | 'tword' | 'oword' | 'ptr' | 'near' | 'far' | 'short';
Directive: [.%] IDENT | 'align' | 'db' | 'dd' | 'dq' | 'dw' | 'end' | 'endm' | 'endp' | 'entry' | 'equ' | 'extern'
    | 'format' | 'global' | 'include' | 'macro' | 'org' | 'proc' | 'public' | 'resb' | 'resd' | 'resq' | 'resw'
    | 'section' | 'segment' | 'times' | 'use16' | 'use32' | 'use64';
Id: [@?$]* IDENT;
Punct: PUNCT | [#$@];
Ws: BLANK -> skip;
Nl: EOL -> skip;
Comment: ';' ~[\r\n]*;
Other: .;

fragment CC: 'n'? ('a' | 'ae' | 'b' | 'be' | 'c' | 'e' | 'g' | 'ge' | 'l' | 'le' | 'o' | 'p' | 's' | 'z') | 'pe' | 'po';
