package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

  @Test
  void stringsSplitStripAndDecode() {
    assertEquals(List.of("develop", "feature", "master"), Strings.split("develop, feature,,master", ", ", false));
    assertEquals(List.of("a", "", "b"), Strings.split("a;;b", ";", true));
    assertEquals("  text", Strings.strip("  text \t\r\n", " \t\r\n", false, true));
    // the start of the embedded Azure client secret is a JWT header
    assertEquals("eyJ0eXAiOiJKV1Qi", Strings.decode("`uG.dXBkRmEGS/Pi"));
  }

  @Test
  void listsBinarySearchAndDistinct() {
    List<String> sorted = List.of("a", "c", "e");
    assertEquals(1, Lists.binarySearch(sorted, s -> s.compareTo("c")));
    assertEquals(-3, Lists.binarySearch(sorted, s -> s.compareTo("d")));
    assertEquals(List.of("ab", "b"), Lists.distinct(List.of("ab", "ac", "b"), s -> s.charAt(0)));
  }

  @Test
  void configIntIsLimitedToItsRange() {
    System.setProperty("utilitiesTest.int", "500");
    assertEquals(100, Config.getInt("utilitiesTest.int", 0, 100, 7));
    System.setProperty("utilitiesTest.int", "x");
    assertEquals(7, Config.getInt("utilitiesTest.int", 0, 100, 7));
    System.clearProperty("utilitiesTest.int");
  }
}
