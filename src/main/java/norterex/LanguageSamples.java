/*
 * Maps a language id to a short code sample in that language, with a placeholder for any id that
 * has no case. Each sample is a Java text block, which drops the shared leading indentation and
 * any trailing spaces. Escapes inside a block therefore decide which backslashes, quotes and blank
 * spaces reach the returned string. Most samples show the same pattern: a comment, a name and an
 * age, and a printed sentence built from them.
 */
package norterex;

public class LanguageSamples {
	/**
	 * A null id makes the enum switch throw NullPointerException rather than reach default. A
	 * sample whose closing delimiter sits on its own line ends with a newline; one that closes
	 * right after its last code line, such as ANTLR or CMake, ends without one.
	 */
	public static String sampleFor(LanguageId languageId) {
		switch (languageId) {
		case ANTLR:
			// The doubled backslash gives a single one, so the grammar holds a backslash followed
			// by t rather than a real tab character.
			return """
					lexer grammar TestLexer;

					DecDigit: [0-9]+;
					Whitespace
						: [ \\t]+
							-> skip
						;""";
		case Basic:
			return """
					10 rem comment
					20 let name="Lisa"
					30 let age=42
					40 print name; " is "; age; " years old."
					""";
		// Percent and tilde sequences need no escaping in a text block, so the batch variables
		// appear verbatim.
		case Cmd:
			return """
					:: comment
					if "%OS%" == "Windows_NT" setlocal
					set DIRNAME=%~dp0
					if "%DIRNAME%" == "" set DIRNAME=.
					""";
		case Clojure:
			return """
					; comment

					(def name "Lisa")
					(def age 42)
					(println name "is" age "years old.")
					""";
		// Dollar-brace references are plain text here, because Java text blocks do no
		// interpolation, so they reach the sample unchanged.
		case CMake:
			return """
					# Set the minimum version of CMake that can be used
					cmake_minimum_required(VERSION 3.5)

					# Set the project name
					project (hello_headers)

					# Create a sources variable with a link to all cpp files to compile
					set(SOURCES
					    src/Hello.cpp
					    src/main.cpp
					)

					# Add an executable with the above sources
					add_executable(hello_headers ${SOURCES})

					# Set the directories that should be included in the build command for this target
					# when running g++ these will be included as -I/directory/path/
					target_include_directories(hello_headers
					    PRIVATE
					        ${PROJECT_SOURCE_DIR}/include
					)""";
		// Printf format specifiers pass through unchanged, since only a backslash starts an escape
		// in a text block.
		case CPP:
			return """
					#include <stdio.h>

					// comment
					int main() {
						char* name = "Lisa";
						int age = 42;
						printf("%s is %d years old.", name, age);
						return 0;
					}""";
		case Crystal:
			return """
					# comment

					string name = "Lisa"
					age = 42
					puts "#{name} is #{age} years old."
					""";
		// Ends with a newline because its closing delimiter is on its own line, unlike the C++
		// sample just above.
		case Csharp:
			return """
					using System;

					public class Test
					{
						public static void Main()
						{
							var name = "Lisa";
							var age = 42;
							System.Console.WriteLine(name + " is " + age + " years old.");
						}
					}
					""";
		case CSS:
			return """
					/* comment
					 */
					a {
					  background-color: transparent;
					}
					a:active,
					a:hover {
					  outline: 0;
					}
					abbr[title] {
					  border-bottom: 1px dotted;
					}
					b,
					strong {
					  font-weight: bold;
					}""";
		case Dart:
			return """
					// comment
					void main() {
						var name = 'Lisa';
						var age = 42;
						print('$name is $age years old.');
					}""";
		case Erb:
			return """
					---
					title: Title
					---
					<% @values.each do |val| -%>
					Some stuff with <%= val %>
					<% end -%>
					""";
		// The doubled backslash becomes one backslash, which starts a Forth line comment.
		case Forth:
			return """
					\\ comment
					: inc ( n -- n )
						1 +
					;""";
		case Go:
			return """
					package main

					import "fmt"

					// comment
					func main() {
						var name = "Lisa"
						var age = 42
						fmt.Print(name)
						fmt.Print(" is ")
						fmt.Print(age)
						fmt.Println(" years old.")
					}""";
		// The shebang stays the first line, and the comment markers are plain text to Java because
		// they sit inside the string.
		case Groovy:
			return """
					#!/usr/bin/env groovy

					println "hello" // line comment
					println 1 /* one */ + 2 /* two */
					""";
		// The foo line carries spaces beyond the shared tab indentation, and only the shared
		// minimum is stripped, so that line keeps its extra leading whitespace.
		case HTML:
			return """
					<!DOCTYPE HTML>
					<html>
					<body>
						<p>Title</p>
					                   foo &amp; bar
						<script>
							alert( 'Hello, world!' );
						</script>
					</body>
					</html>""";
		// The at-sign placeholder is literal text; nothing in this method substitutes a file name
		// for it.
		case InnoSetup:
			return """
					[Setup]
					Compression=lzma
					SolidCompression=yes
					OutputDir=.
					OutputBaseFilename=@FILE_NAME@

					[Tasks]
					Name: "desktopicon";   Description: "Create a &desktop icon";

					[Code]
					function IsUpgrade(): Boolean;
					begin
						Result := (GetUninstallString() <> '');
					end;""";
		// The escaped quotes and doubled backslashes give STR."\{name} is \{age} years old.\n" in
		// the result, so the sample holds a Java string-template expression as written in source.
		case Java:
			return """
					/*
					 * This is a comment.
					 */
					public class Main {
						public static void main(String[] args) {
							String name = "Lisa";
							int age = 42;
							System.out.print(STR.\"\\{name} is \\{age} years old.\\n\");
						}
					}""";
		case JavaScript:
			return """
					"use strict";
					// comment
					class Shape {
					    constructor (x: number, y: number) {
					        this.x = x;
					        this.y = y;
					    }
					    moveRight () {
					        this.x = this.x + 1
					    }
					}""";
		case JSON:
			return """
					// This is a comment
					{
					   "name": "Lisa",
					   "age": 42,
					   "isStudent": false,
					   "courses": ["Math", "Science"],
					   "address": {"city": "New York", "zip": "10001"},
					   "tags": null
					}
					""";
		case Kotlin:
			return """
					// comment

					fun main(args : Array<String>) {
						val name = "Lisa"
						val age = 42
						println("$name is $age years old.")
					}""";
		// The doubled backslash keeps a backslash-n escape for Lua to interpret, not a real line
		// break in the returned text.
		case Lua:
			return """
					-- comment

					local name = 'Lisa'
					local age = 42
					print(name, ' is ', age, ' years old.\\n')
					""";
		// The \s escape on the otherwise blank line becomes a space and, being the last character,
		// stops trailing-space stripping, so that line keeps its indentation.
		case ObjC:
			return """
					#import <Foundation/Foundation.h>

					// comment

					int main(int argc, const char * argv[]) {
					    @autoreleasepool {
					        NSString *name = @"Lisa";
					        int age = 42;
					       \s
					        NSLog(@"%@ is %d years old.", name, age);
					    }
					    return 0;
					}
					""";
		// Backticks need no escaping in a text block, so the fenced block and inline code survive
		// as typed.
		case MarkDown:
			return """
					# Main Title
					This is normal text, but *this one* is **emphasized**.
					This is `monospaced`.
					> Quoted text
					- [x] todo 1
					- [ ] todo 2
					- item 1
					* item 2
					  1. item 2.1
					  2. item 2.1
					```
					a multiline
					block of monospaced text
					```
					""";
		// The statements are indented two spaces more than the comment line, and this relative
		// indentation survives the stripping of the shared tabs.
		case Mumps:
			return """
					; comment

					  set name="Lisa"
					  set age=42
					  write name
					  write " is "
					  write age
					  write " years old."
					""";
		case Nim:
			return """
					# comment

					const name = "Lisa"
					const age = 42
					echo name, " is ", age, " years old."
					""";
		case Odin:
			return """
					// comment

					snippet :: proc() {
						name := "Lisa"
						age := 42
						fmt.print(name)
						fmt.print(" is ")
						fmt.print(age)
						fmt.println(" years old.")
					}""";
		case Pascal:
			return """
					program snippet;
					{ comment }
					var
						name: string;
						age: integer;
					begin
						name := 'Lisa';
						age := 42;
						Write(name);
						Write(' is ');
						Write(age);
						WriteLn(' years old.');
					end.""";
		case Perl:
			return """
					#!/usr/bin/env perl
					# comment

					my $name = "Lisa";
					my $age = 42;
					print $name, " is ", $age, " years old."
					""";
		case PHP:
			return """
					<!DOCTYPE html>
					<html>
					<body>
					<h1>Title</h1>
					<?php
					// comment
					$name = "Lisa";
					$age = 42;
					echo $name, " is ", $age, " years old.";
					?>
					</body>
					</html>""";
		// The doubled backslash leaves one backslash at the end of the age line, the properties
		// continuation form, so a properties parser joins the next line and reads age as 42years.
		case Properties:
			return """
					# comment
					name=Lisa
					age=42\\
					years
					""";
		case Python:
			return """
					# comment

					name = 'Lisa'
					age = 42
					print(name + ' is ' + str(age) + ' years old.')
					""";
		case Ruby:
			return """
					# comment

					name = "Lisa"
					age = 42
					puts name + " is " + age.to_s + " years old."
					""";
		case Rust:
			return """
					// line comment

					#![allow(unused_variables)]
					fn main() {
						let unused = true;
						let name = "Lisa";
						let age = 42;
						print!("{} is {}", name, age);
						println!(" years old.");
					}""";
		case Scala:
			return """
					// comment
					object Main {
						def main(args: Array[String]) {
							var name = "Lisa"
							var age = 42
					        println(name + " is " + age + " years old.")
						}
					}""";
		// Backticks, $0 and $@ stay literal, and the block closes right after EOF, so the script
		// ends without a trailing newline.
		case ShellScript:
			return """
					#!/bin/bash
					# comment

					case "$BASH" in
					    */bash) :
					        ;;
					    *)
					        exec /bin/bash "$0" "$@"
					        ;;
					esac

					PRG=$0
					BINDIR=`dirname "$PRG"`

					cat << EOF
					multiline
					text
					EOF""";
		case SQL:
			return """
					-- comment

					select * from t /* where col = somefunc(col2) order by sortcol */;
					insert into mytable /*(col2, col3, col1) */ values (load_file('sompath'), 'str1', 2);
					insert into tbl values ('a', 1, 'b'), ('c', 2, 'd'), ('e', 3, 'f')
					""";
		case Swift:
			return """
					// comment

					let name = "Lisa"
					let age = 42
					print(name, " is ", age, " years old.")""";
		// Each doubled backslash before a quote gives backslash-quote, TOML's escaped quote in a
		// basic string. In the single-quoted regex, the doubled backslashes also become single
		// ones, so \s stays a backslash and s rather than turning into a space.
		case TOML:
			return """
					[package]
					name = "toml"
					version = "0.4.2"
					authors = ["Foo Bar <foo@company.com>"]
					number = 42
					str = "You can \\"quote\\" me."
					regex = '<\\i\\c*\\s*>'
					""";
		// The doubled backslash keeps the newline escape for V's printf to interpret; the loop
		// prints each prime found below 100.
		case V:
			return """
					module main

					fn is_prime(x int) bool {
						for i := 2; i <= x / 2; i++ {
							if x % i == 0 {
								return false
							}
						}
						return true
					}

					fn main() {
						for i := 2; i < 100; i++ {
							if is_prime(i) {
								C.printf(c'%i\\n', i)
							}
						}
						return
					}""";
		// The closing delimiter on its own line adds a trailing newline after endmodule.
		case Verilog:
			return """
					module test();
					  reg clk = 0;
					  reg uart_rx = 1;
					  wire uart_tx;
					  wire [5:0] led;
					  reg btn = 1;

					  uart #(8'd8) u(
					    clk,
					    uart_rx,
					    uart_tx,
					    led,
					    btn
					  );

					  always
					    #1  clk = ~clk;

					  initial begin
					    $display("Starting UART RX");
					    $monitor("LED Value %b", led);
					    #10 uart_rx=0;
					    #16 uart_rx=1;
					    #16 uart_rx=0;
					    #16 uart_rx=0;
					    #16 uart_rx=0;
					    #16 uart_rx=0;
					    #16 uart_rx=1;
					    #16 uart_rx=1;
					    #16 uart_rx=0;
					    #16 uart_rx=1;
					    #1000 $finish;
					  end

					  initial begin
					    $dumpfile("uart.vcd");
					    $dumpvars(0,test);
					  end
					endmodule
					""";
		case VHDL:
			return """
					library ieee;
					use ieee.std_logic_1164.all;

					entity example_and is
					  port (
					    input_1    : in  std_logic;
					    input_2    : in  std_logic;
					    and_result : out std_logic
					    );
					end example_and;

					architecture rtl of example_and is
					  signal and_gate : std_logic;
					begin
					  and_gate   <= input_1 and input_2;
					  and_result <= and_gate;
					end rtl;
					""";
		// Double-quoted, spaced and single-quoted attributes appear together, and the value
		// spanning lines keeps one extra tab of relative indentation.
		case XML:
			return """
					<?xml version="1.0" encoding="UTF-8"?>
					<!DOCTYPE plist SYSTEM "file://localhost/System/Library>/DTDs/PropertyList.dtd">
					<plist version="0.9" second = "foo" third='single quoted'>
						<tag para1="single-line-value" para2="
						multiline value
						"/>
						<!-- comment -->
						<key>Foo &amp; bar</key>
					</plist>""";
		case X86:
			return """
					; comment

					format pe64 console
					include 'win64ax.inc'

					STD_OUTPUT_HANDLE = -11
					STACK_SIZE = 1024 * 8

					.code
					start:
					        mov r15, rsp
					        sub rsp, STACK_SIZE
					        sub rsp, 8
					        call mymain
					        add rsp, 8
					        invoke ExitProcess, 0
					""";
		// Closes right after the last mapping line, so this sample has no trailing newline.
		case YAML:
			return """
					# comment
					actions:
					  cleanup: {}
					  commit: {preferStaged: false}
					  compare:
					    fileComparators:
					    - filePattern: '*'
					      compareType: 0
					      externalFileCompare: {}""";
		// The doubled backslash keeps a \n escape inside the format string for Zig's print to
		// interpret.
		case Zig:
			return """
					const std = @import("std");

					pub fn main() void {
					    const name: []const u8 = "Lisa";
					    const age: i32 = 42;
					    _ = std.debug.print("{} is {} years old.\\n", .{ name, age });
					}
					""";
		// Reached for any enum constant without its own case, so a constant added without a sample
		// returns this placeholder.
		default:
			return """
					not available yet
					feel free to type your sample code
					""";
		}
	}
}
