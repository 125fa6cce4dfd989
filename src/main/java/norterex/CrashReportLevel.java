/*
 * Consent message levels; only full adds the opening help sentence.
 */
package norterex;

public enum CrashReportLevel {
  setup,
  bugReportsOnly,
  usageStatsOnly,
  full
}
