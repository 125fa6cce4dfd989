/*
 * Static holder of the title text; the private constructor prevents instances.
 */
package norterex;

public final class StatisticsMessages {

  public static String getTitle() {
    return "Privacy";
  }

  private StatisticsMessages() {
  }
}
