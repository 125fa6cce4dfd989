package com.syntevo.norterex;

import norterex.GraphLayout;
import norterex.IntegrationServices;
import norterex.ProcessContext;
import norterex.RepoTransaction;
import norterex.ServiceHub;
import org.jetbrains.annotations.NotNull;

/**
 * What a repository window's hosting and CI services take from the application (AppContext): the hosting accounts
 * and connections, the executor, and the repository to write to.
 */
public interface NorteRexContext extends ServiceHub, IntegrationServices {

  /**
   * Opens the layout's repository for the changes a hosting service makes; closing the transaction closes it.
   */
  @NotNull
  RepoTransaction openTransaction(@NotNull GraphLayout layout, int flags, boolean interactive, @NotNull ProcessContext context);
}
