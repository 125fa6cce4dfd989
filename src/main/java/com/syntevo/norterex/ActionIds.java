/*
 * Holds the string identifiers of the files, refs, branches, log and details actions as shared
 * constants.
 */
package com.syntevo.norterex;

public final class ActionIds {

  public static final String FILES_ACTION = "files";
  public static final String REFS_ACTION = "refs";
  public static final String BRANCHES_ACTION = "branches";
  public static final String LOG_ACTION = "log";
  public static final String DETAILS_ACTION = "details";

  private ActionIds() {
  }
}
