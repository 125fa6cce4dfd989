/*
 * Holds one shared string identifier, for cloning a repository.
 */
package com.syntevo.norterex;

public final class Menus {

  public static final String CLONE_REPOSITORY = "cloneRepository";

  private Menus() {
  }
}
