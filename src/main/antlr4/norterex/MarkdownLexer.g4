lexer grammar MarkdownLexer;

tokens { InlineCode, Rule, Strong, Emphasis, HtmlComment, Fence, ListMarker, Heading, U9, U10, U11, U12, U13, U14, U15,
    U16, U17, U18, Link, HtmlTag, U21, U22, Text, U24, Quote }

@members {
  private boolean isLineEnd() {
    return _input.LA(1) == '\n' || _input.LA(1) == '\r' || _input.LA(1) == EOF;
  }
}

Heading: {getCharPositionInLine() == 0}? '#'+ ([ \t] ~[\r\n]* | {isLineEnd()}?);
Rule: {getCharPositionInLine() == 0}? ('='+ | '-' '-'+ | '*' '*' '*'+ | '_' '_' '_'+) [ \t]* {isLineEnd()}?;
Fence: {getCharPositionInLine() == 0}? ('```' .*? ('\n```' | EOF) | '~~~' .*? ('\n~~~' | EOF)) ~[\r\n]*;
Quote: {getCharPositionInLine() == 0}? [ \t]* '>' ~[\r\n]*;
ListMarker: {getCharPositionInLine() == 0}? [ \t]* ([-*+] | [0-9]+ [.)]) [ \t]+ ('[' [ xX] ']' [ \t])?;
InlineCode: '`' ~[`\r\n]+ '`' | '``' .+? '``';
Strong: '**' ~[* \t\r\n] ~[*\r\n]* '**' | '__' ~[_ \t\r\n] ~[_\r\n]* '__';
Emphasis: '*' ~[* \t\r\n] ~[*\r\n]* '*' | '_' ~[_ \t\r\n] ~[_\r\n]* '_';
HtmlComment: '<!--' .*? '-->';
HtmlTag: '<' '/'? [a-zA-Z] [a-zA-Z0-9-]* ~[<>\r\n]* '>';
Link: '!'? '[' ~[\]\r\n]* ']' ('(' ~[)\r\n]* ')' | '[' ~[\]\r\n]* ']' | ':' ~[\r\n]*) | '<' [a-zA-Z]+ ':' ~[ <>\r\n]+ '>';
Text: [a-zA-Z0-9]+ ('_'+ [a-zA-Z0-9]+)* | ~[a-zA-Z0-9*_`<[!\\\r\n]+ | '\\' . | .;
