lexer grammar YamlLexer;

tokens { Comment, Str, Lit, Punct, Kw, Key, Ws }

@members {
  private boolean colonAhead() {
    int c = _input.LA(2);
    return _input.LA(1) == ':' && (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == EOF);
  }
}

Comment: '#' ~[\r\n]*;
Key: (PLAIN | '"' (~["\\\r\n] | '\\' .)* '"' | '\'' (~['\r\n] | '\'\'')* '\'') {colonAhead()}?;
Lit: [-+]? ('.'? [0-9] [0-9a-fA-FxXoO_.:eE+-]* | '.inf' | '.nan');
Kw: 'true' | 'false' | 'null' | 'yes' | 'no' | 'on' | 'off' | 'True' | 'False' | 'Null' | 'TRUE' | 'FALSE' | 'NULL' | '~';
Str: '"' (~["\\] | '\\' .)* '"' | '\'' (~'\'' | '\'\'')* '\'' | PLAIN;
Punct: [-?:,[\]{}|>&*!] | '---' | '...';
Ws: [ \t\r\n]+ -> skip;
Other: .;

fragment PLAIN: [a-zA-Z_/] (~[:#,[\]{}\r\n]* [a-zA-Z0-9_/.)])?;
