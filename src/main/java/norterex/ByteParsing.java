/*
 * Reads commit headers from raw bytes using JGit's scanning helpers. It finds positions, decodes
 * UTF-8 ranges, parses a "name <email> seconds zone" identity and turns a hex object-name prefix
 * into bytes.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;

final class ByteParsing {

  private ByteParsing() {
  }

  /**
   * Returns the position before the last newline found before {@code position}, or -1.
   */
  static int previousNewline(@NotNull byte[] content, int position) {
    return RawParseUtils.prevLF(content, position);
  }

  /**
   * Returns the position after the next {@code ch} at or after {@code position}, or the length.
   */
  static int indexOf(@NotNull byte[] content, int position, char ch) {
    return RawParseUtils.next(content, position, ch);
  }

  static int nextNewline(@NotNull byte[] content, int position) {
    return RawParseUtils.nextLF(content, position);
  }

  @NotNull
  static String decode(@NotNull byte[] content, int start, int end) {
    return new String(content, start, end - start, StandardCharsets.UTF_8);
  }

  /**
   * Parses "name <email> seconds +zone" starting at {@code position}.
   */
  @NotNull
  static CommitMeta parseIdent(@NotNull byte[] content, int position) throws LookupException {
    // Both positions point just past the '<' and '>'; a missing character gives the length and is
    // rejected below.
    final int emailStart = indexOf(content, position, '<');
    final int emailEnd = indexOf(content, emailStart, '>');
    if (emailStart >= content.length || emailEnd >= content.length) {
      throw new LookupException("Invalid identity at position " + position);
    }

    // emailStart - 1 is the '<' itself, so the name is the trimmed text before it, and the email
    // lies between the brackets.
    final String name = decode(content, position, emailStart - 1).trim();
    final String email = decode(content, emailStart, emailEnd - 1);
    int index = emailEnd;
    while (index < content.length && content[index] == ' ') {
      index++;
    }
    final int timeStart = index;
    while (index < content.length && content[index] >= '0' && content[index] <= '9') {
      index++;
    }
    // At least one digit of seconds is required.
    if (index == timeStart) {
      throw new LookupException("Invalid identity at position " + position);
    }
    final long seconds = Long.parseLong(decode(content, timeStart, index));

    int zone = 0;
    // The zone is read only when a space, a sign and four digits follow; otherwise it stays 0. For
    // example " +0130" gives hhmm 130, which is 60 + 30 = 90 minutes, and "-0500" gives -300.
    if (index + 6 <= content.length && content[index] == ' ' && (content[index + 1] == '+' || content[index + 1] == '-')) {
      final int hhmm = Integer.parseInt(decode(content, index + 2, index + 6));
      zone = (hhmm / 100 * 60 + hhmm % 100) * (content[index + 1] == '-' ? -1 : 1);
    }
    return new CommitMeta(name, email, new Date(seconds * 1000), zone);
  }

  /**
   * Parses the whole bytes of a (possibly abbreviated) hex object name; a trailing odd digit is ignored.
   */
  @NotNull
  static byte[] parseHexPrefix(@NotNull String hex) throws LookupException {
    // Two hex digits make one byte, so "abc" gives one byte, 0xab, and the 'c' is dropped, while
    // "a" or "" give zero bytes and are rejected.
    final int length = hex.length() / 2;
    if (length == 0) {
      throw new LookupException("Invalid object name '" + hex + "'");
    }
    final byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      final int high = Character.digit(hex.charAt(2 * i), 16);
      final int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new LookupException("Invalid object name '" + hex + "'");
      }
      // For example 'a' and 'b' give 10 << 4 | 11 = 171, stored as the signed byte -85.
      bytes[i] = (byte)(high << 4 | low);
    }
    return bytes;
  }
}
