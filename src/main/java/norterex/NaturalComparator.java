/*
 * Walks both texts in step, comparing runs of digits as numbers and other chars one by one. The
 * first difference decides; when one text runs out, the one with more left over sorts later.
 */
package norterex;

import java.util.Comparator;

/**
 * Compares the texts of two values so that embedded numbers sort by value ("a2" before "a10"), otherwise by char.
 */
final class NaturalComparator implements Comparator<Object> {
  public static final NaturalComparator INSTANCE = new NaturalComparator();

  private NaturalComparator() {
  }

  @Override
  public int compare(Object o1, Object o2) {
    // String.valueOf turns null into "null", so a null compares as that text instead of failing.
    final String s1 = String.valueOf(o1);
    final String s2 = String.valueOf(o2);
    int i1 = 0;
    int i2 = 0;
    while (i1 < s1.length() && i2 < s2.length()) {
      final char c1 = s1.charAt(i1);
      final char c2 = s2.charAt(i2);
      if (Character.isDigit(c1) && Character.isDigit(c2)) {
        final int end1 = digitsEnd(s1, i1);
        final int end2 = digitsEnd(s2, i2);
        // Strips leading zeros but keeps the last digit, so "007" becomes "7" and "000" becomes
        // "0".
        final String n1 = s1.substring(i1, end1).replaceFirst("^0+(?=.)", "");
        final String n2 = s2.substring(i2, end2).replaceFirst("^0+(?=.)", "");
        // Without leading zeros a longer number is larger, so lengths decide first and equal
        // lengths compare char by char; nothing is parsed, so numbers of any length can't
        // overflow. Example: "2" against "10" gives lengths 1 and 2, so "a2" sorts before "a10".
        final int result = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
        if (result != 0) {
          return result;
        }
        i1 = end1;
        i2 = end2;
      }
      else {
        if (c1 != c2) {
          return Character.compare(c1, c2);
        }
        i1++;
        i2++;
      }
    }
    // All compared parts were equal: the text with more left over sorts later, so "a" comes before
    // "ab", while "a007" and "a7" compare equal.
    return Integer.compare(s1.length() - i1, s2.length() - i2);
  }

  private static int digitsEnd(String s, int start) {
    int end = start;
    while (end < s.length() && Character.isDigit(s.charAt(end))) {
      end++;
    }
    return end;
  }
}
