/*
 * Enumerates language identifiers, with None declared first so its ordinal is 0.
 */
package norterex;

public enum LanguageId {
  None, ANTLR, Basic, CMake, CPP, CSS, Clojure, Cmd, Crystal, Csharp, Dart, Erb, Forth, Go, Groovy, HTML, InnoSetup,
  JSON, Java, JavaScript, Kotlin, Lua, MarkDown, Mumps, Nim, ObjC, Odin, PHP, Pascal, Perl, Properties, Python, Ruby,
  Rust, SQL, Scala, ShellScript, Swift, TOML, V, VHDL, Verilog, X86, XML, YAML, Zig
}
