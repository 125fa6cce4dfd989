package com.syntevo.norterex;

import java.nio.file.FileSystem;
import java.text.DateFormat;
import java.util.concurrent.Executor;

import norterex.ActivationManager;
import norterex.CommitFormatter;
import norterex.ContentCache;
import norterex.GraphFilters;
import norterex.GraphSettings;
import norterex.IssueSupport;
import norterex.Notifier;
import norterex.PlatformSupport;
import norterex.Preferences;
import norterex.ProcessCommand;
import norterex.ProcessContext;
import norterex.RefCache;
import norterex.RepositoryOpener;
import norterex.RepositorySpec;
import norterex.RepositoryStorage;
import norterex.RepositorySupport;
import norterex.RowInspector;
import norterex.SettingsStore;
import norterex.TreeSettings;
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

  @NotNull
  SettingsStore getUiSettings();

  @NotNull
  Notifier getNotifier();

  @NotNull
  RepositoryStorage getStorage();

  @NotNull
  GraphSettings getGraphSettings();

  @NotNull
  RefCache getRefCache();

  @NotNull
  GraphFilters getFilters();

  /**
   * @return the secure store, where the accounts' tokens lie
   */
  @NotNull
  RepositorySpec getAccountStore();

  /**
   * @return the cache of the contents the diffs read
   */
  @NotNull
  ContentCache getFileCache();

  @NotNull
  RowInspector getLabelProvider();

  @NotNull
  RepositorySupport getRepositorySupport();

  @NotNull
  TreeSettings getTreeSettings();

  @NotNull
  PlatformSupport getPlatformSupport();

  @NotNull
  IssueSupport getIssueSupport();

  @NotNull
  CommitFormatter getCommitFormatter();

  @NotNull
  SettingsStore.Avatars getAvatars();

  @NotNull
  DateFormat getDateFormat();
}
