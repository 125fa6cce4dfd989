package com.syntevo.norterex;

import java.nio.file.FileSystem;
import java.util.concurrent.Executor;

import norterex.ActivationManager;
import norterex.Preferences;
import norterex.ProcessCommand;
import norterex.ProcessContext;
import norterex.RepositoryOpener;
import org.jetbrains.annotations.NotNull;

/**
 * What the repository windows take from the application: its executor, file system, preferences, licence and Git.
 */
public interface AppContext {

  @NotNull
  Executor getScheduler();

  @NotNull
  FileSystem getFileWatcher();

  @NotNull
  Preferences getPreferences();

  @NotNull
  ActivationManager getLicenseManager();

  /**
   * @return opens repositories as the configured Git executable sees them
   */
  @NotNull
  RepositoryOpener getGitExecutable();

  /**
   * @return the configured Git executable, for work started in the context
   */
  @NotNull
  ProcessCommand createAuthenticator(boolean interactive, @NotNull ProcessContext context);
}
