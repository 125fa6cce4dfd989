/*
 * Updates a repository's submodules and recurses into nested ones, using updater objects that
 * capture each repository's submodule state when they are built. createForRepository opens a
 * repository through RepoSessions, records which submodule paths count as modified and whether any
 * are uninitialized, and returns an updater. updateAll reads two path sets, updates entries of the
 * first through updateSubmodule and entries of the second through createForSubmodule plus a fetch,
 * and then calls updateAll on the child updaters this returns. Every repository opened through the
 * sessions is closed in a finally block.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SubmoduleUpdater {
   private static final Logger LOG = LoggerFactory.getLogger("norterex.submodule");
   /**
    * When a submodule is not checked out in updateSubmodule, this property decides whether the
    * parent runs its submodule update command instead.
    */
   private static final BooleanProperty updateUseGitProp = new SubmoduleUpdateGitProperty();
   /**
    * Allows updateSubmodule to initialize missing submodules below recursion depth 0.
    */
   private static final BooleanProperty initRecursivelyProp = new SubmoduleInitRecursiveProperty();
   /**
    * When set, a failed checkout in updateSubmodule is rethrown; otherwise its message is printed
    * and the update goes on.
    */
   private static final BooleanProperty submoduleRecurseProp = new SubmoduleRecurseProperty();
   /**
    * Filled by createForRepository with listed entries whose initialized flag is not FALSE, plus
    * status entries that are present; with skipModifiedSubmodules set, these paths are not checked
    * out.
    */
   private final Set modifiedSubmodules;
   private final RepositoryLocation repository;
   /**
    * True when some status entry is absent and NOT_INITIALIZED; in updateAll this lets the caller
    * recurse into this updater even when it has modified submodules.
    */
   private final boolean hasUninitializedSubmodules;
   private final boolean initializeNew;
   private final RepoSessions sessions;
   private final SubmoduleCallback updateCallback;
   private final SubmoduleHandler updateHandler;
   /**
    * Is 0 for updaters built by create; children returned by updateSubmodule get the parent's
    * depth plus one, and those from createForSubmodule keep the parent's depth.
    */
   private final int recursionDepth;

   @NotNull
   public static SubmoduleUpdater create(@NotNull RepositoryLocation repository, boolean initializeNew, @NotNull RepoSessions sessions, @Nullable SubmoduleCallback updateCallback, @Nullable SubmoduleHandler updateHandler) throws RepoException {
      // The top-level factory, so the recursion depth starts at 0.
      return createForRepository(repository, initializeNew, sessions, updateCallback, updateHandler, 0);
   }

   public static void updateSubmodules(@Nullable Collection paths, @Nullable SubmoduleCallback updateCallback, @Nullable SubmoduleHandler updateHandler, @NotNull Repository repository, @NotNull MessageSink messageSink, @NotNull ChangeNotifier changeNotifier, @NotNull ProgressMonitor progressView, @NotNull LineListener lineListener) throws RepoException {
      // Recurses without tags using FetchType.on, and passes skipModifiedSubmodules false, so
      // submodules recorded as modified are still checked out.
      create(repository.getLocation(), true, RepoSessions.of(repository), updateCallback, updateHandler).updateAll(paths, true, false, FetchType.on, false, changeNotifier, messageSink, progressView, lineListener);
   }

   public static void updateIfPresent(@Nullable SubmoduleUpdater updater, @Nullable Collection paths, boolean recurse, boolean fetchTags, FetchType fetchType, @NotNull MessageSink messageSink, @NotNull ChangeNotifier changeNotifier, @NotNull ProgressMonitor progressView, @NotNull LineListener lineListener) throws RepoException {
      if (updater != null) {
         // A null updater makes this a no-op; this path always sets skipModifiedSubmodules.
         updater.updateAll(paths, recurse, fetchTags, fetchType, true, changeNotifier, messageSink, progressView, lineListener);
      }
   }

   public static void updateWithTask(@NotNull UpdateTask task, FetchType fetchType, @NotNull Repository repository, @Nullable SubmoduleCallback updateCallback, @Nullable SubmoduleHandler updateHandler, @NotNull MessageSource messageSource, @NotNull ChangeNotifier changeNotifier, @NotNull ProgressMonitor monitor, @NotNull LineListener out) throws RepoException {
      RepositoryLocation location = repository.getLocation();
      SubmoduleUpdater updater = null;

      // A failure to build the updater is only logged, so the task still runs but no submodule
      // update follows it.
      try {
         updater = create(location, false, RepoSessions.of(repository), updateCallback, updateHandler);
      } catch (RepoException e) {
         LOG.error(e.getMessage(), e);
      }

      MessageSink messageSink = messageSource.getMessages();

      try {
         // Submodules are updated only when the task reports success and asks for recursion.
         if (task.execute(repository, messageSource, changeNotifier, monitor, out) && task.recurse && updater != null) {
            updateIfPresent(updater, (Collection)null, true, false, fetchType, messageSink, changeNotifier, monitor, out);
         }
      } catch (RepoException e) {
         LOG.error(e.getMessage(), e);
         // Even when the task fails, the submodule update is still tried; a failure there is only
         // logged, so the task's original exception is the one that propagates.
         if (task.recurse && updater != null) {
            try {
               updateIfPresent(updater, (Collection)null, true, false, fetchType, messageSink, changeNotifier, monitor, out);
            } catch (RepoException nested) {
               LOG.error(nested.getMessage(), nested);
            }
         }

         throw e;
      }

   }

   /**
    * Returns a Pair: the first set holds paths from the submodule list, the second every path in
    * the submodule statuses. List entries with update mode "none" are left out of the first set,
    * and with filterTypes the first set keeps only entries that are both active and registered.
    * filterPaths only decides whether skipping a "none" entry is reported.
    */
   public static Pair readSubmoduleStates(@NotNull RepositoryLocation repository, @NotNull RepoSessions sessions, boolean filterTypes, @Nullable Set filterPaths, @Nullable MessageSink notificationPrinter) throws RepoException {
      Repository repo = sessions.open(repository);

      Pair result;
      try {
         SubmoduleTable table = SubmoduleTable.of(repo.getRepoState());
         SubmoduleList list = SubmoduleList.of(table, null);
         Set gitSubmodules = new HashSet();
         Iterator entryIterator = list.getEntries().iterator();

         // Drains the list entries first; once they run out, builds the status set, stores the
         // result and leaves the loop.
         while(true) {
            if (!entryIterator.hasNext()) {
               SubmoduleStatuses statuses = SubmoduleStatuses.of(table, true, repo.getOptions());
               Set svnSubmodules = new HashSet();
               Iterator statusIterator = statuses.getEntries().iterator();

               while(statusIterator.hasNext()) {
                  SubmoduleStatus entry = (SubmoduleStatus)statusIterator.next();
                  svnSubmodules.add(entry.getPath());
               }

               result = new Pair(gitSubmodules, svnSubmodules);
               break;
            }

            SubmoduleEntry entry = (SubmoduleEntry)entryIterator.next();
            FilePathSpec path = entry.getPath();
            if ("none".equals(entry.getUpdateMode())) {
               // Skipping an update=none entry is reported only when the caller named that path;
               // the message goes to the given sink, or to the log when there is none.
               if (filterPaths != null && filterPaths.contains(path)) {
                  String message = "Ignoring submodule '" + entry.getPath() + "': update=none has been configured";
                  if (notificationPrinter != null) {
                     notificationPrinter.print(message);
                  } else {
                     LOG.info(message);
                  }
               }
            } else if (!filterTypes || entry.isActive() && entry.isRegistered()) {
               gitSubmodules.add(path);
            }
         }
      } finally {
         sessions.close(repo);
      }

      return result;
   }

   private SubmoduleUpdater(@NotNull Set modifiedSubmodules, @NotNull RepositoryLocation repository, boolean hasUninitializedSubmodules, boolean initializeNew, @NotNull RepoSessions sessions, @Nullable SubmoduleCallback updateCallback, @Nullable SubmoduleHandler updateHandler, int recursionDepth) {
      this.modifiedSubmodules = modifiedSubmodules;
      this.repository = repository;
      this.hasUninitializedSubmodules = hasUninitializedSubmodules;
      this.initializeNew = initializeNew;
      this.sessions = sessions;
      this.updateCallback = updateCallback;
      this.updateHandler = updateHandler;
      this.recursionDepth = recursionDepth;
   }

   /**
    * A null onlyPaths means every submodule; otherwise paths outside it are logged and skipped in
    * both loops. Returns at once when both sets are empty.
    */
   public void updateAll(@Nullable Collection onlyPaths, boolean recursive, boolean fetchTags, FetchType fetchType, boolean skipModifiedSubmodules, @NotNull ChangeNotifier changeNotifier, @NotNull MessageSink messageSink, @NotNull ProgressMonitor progressView, @NotNull LineListener lineListener) throws RepoException {
      LOG.info("Updating submodules for " + this.repository + " (recursive=" + recursive + ";skipModifiedSubmodules=" + skipModifiedSubmodules + ")");
      progressView.setText(Labels.get("Reading submodules information"));
      // Notices about update=none submodules reach the message sink only when this updater
      // initializes new submodules; otherwise they go to the log.
      Pair paths = readSubmoduleStates(this.repository, this.sessions, false, onlyPaths != null ? new HashSet(onlyPaths) : null, this.initializeNew ? messageSink : null);
      Set gitSubmodules = (Set)paths.first;
      Set svnSubmodules = (Set)paths.second;
      Set allSubmodules = new HashSet();
      allSubmodules.addAll(gitSubmodules);
      allSubmodules.addAll(svnSubmodules);
      LOG.debug("Found: " + allSubmodules);
      int gitCount = gitSubmodules.size();
      int svnCount = svnSubmodules.size();
      if (svnCount + gitCount == 0) {
         return;
      }

      GitEnvironment environment = this.sessions.getEnvironment();
      RepositoryConfig cfg = RepositoryConfig.open(this.repository.getPath(), this.repository.getSettings());
      // For example, FetchType.on gives fetchRepo true and fetchSubmodules false, while
      // FetchType.always with UPDATE_USE_GIT effectively true gives both true.
      boolean fetchRepo = fetchType == FetchType.on || fetchType == FetchType.always;
      boolean fetchSubmodules = cfg.isEffectiveTrue(ConfigKey.UPDATE_USE_GIT) && fetchType == FetchType.always;
      if (gitCount > 0) {
         Iterator gitIterator = gitSubmodules.iterator();

         while(gitIterator.hasNext()) {
            FilePathSpec path = (FilePathSpec)gitIterator.next();
            if (onlyPaths != null && !onlyPaths.contains(path)) {
               LOG.debug("Ignoring " + path);
            } else {
               progressView.setText(Labels.get("Updating Git submodule " + path.getPath()));
               boolean modified = this.modifiedSubmodules.contains(path);
               // Example: with fetchRepo true, skipModifiedSubmodules true and the path in
               // modifiedSubmodules, doCheckout is false; without fetchRepo it is always false.
               boolean doCheckout = fetchRepo && (!skipModifiedSubmodules || !modified);
               LOG.debug(" ... checkout=" + doCheckout + " (fetch=" + fetchRepo + ";modified=" + modified + ")");
               FetchType subFetchType;
               // The child fetch type is always when fetchSubmodules holds, on when only fetchRepo
               // holds, and off otherwise; with on, updateSubmodule fetches only when the expected
               // commit is missing.
               if (fetchSubmodules) {
                  subFetchType = FetchType.always;
               } else if (fetchRepo) {
                  subFetchType = FetchType.on;
               } else {
                  subFetchType = FetchType.off;
               }

               SubmoduleUpdater child = updateSubmodule(this.repository, path, doCheckout, this.initializeNew, fetchTags, subFetchType, this.sessions, this.updateCallback, this.updateHandler, new ProgressAdapter(progressView), messageSink, this.recursionDepth);
               // A null child means the submodule was neither updated nor initialized, so there is
               // no recursion and no change notification.
               if (child != null) {
                  if (recursive) {
                     LOG.debug(" ... recurse");
                     // Children always recurse over all their submodules and skip modified ones,
                     // whatever the caller passed.
                     child.updateAll((Collection)null, recursive, fetchTags, fetchType, true, changeNotifier, messageSink, progressView, lineListener);
                  }

                  // The notification names the submodule's own repository root.
                  changeNotifier.notifyChanged(new RepoChange(child.repository, FilePathSpec.ROOT), ChangeKind.SUBMODULE_UPDATED, false);
               }

               LOG.debug(" ... submodule  done (" + path + ")");
            }
         }
      }

      boolean allowStorageUpdate;
      if (svnCount > 0) {
         Iterator svnIterator = svnSubmodules.iterator();

         while(svnIterator.hasNext()) {
            FilePathSpec path = (FilePathSpec)svnIterator.next();
            if (onlyPaths != null && !onlyPaths.contains(path)) {
               LOG.debug("Ignoring " + path);
            } else if (!GitVersions.isSupported(environment.getGitExecutable())) {
               LOG.warn("SVN submodule '" + path + "' won't be updated because Git executable is too old.");
            } else {
               LOG.debug("Update SVN submodule " + path);
               progressView.setText(Labels.get("Updating SVN submodule " + path.getPath()));
               // Null when the status or URL is missing or the submodule is not initialized, and
               // then nothing more is done for this path.
               SubmoduleUpdater child = createForSubmodule(path, this.repository, this.initializeNew, this.sessions, this.updateCallback, this.updateHandler, this.recursionDepth);
               if (child != null) {
                  boolean modified = this.modifiedSubmodules.contains(path);
                  boolean doCheckout = fetchRepo && (!skipModifiedSubmodules || !modified);
                  LOG.debug(" ... updateSubmodules=" + doCheckout);
                  // The first configuration key is read with the second key's value as its
                  // default, and both fall back to false.
                  allowStorageUpdate = child.hasUninitializedSubmodules || Config.getBoolean("submoduleRecurseInUnchangedSvn", Config.getBoolean("submodule-recurse-in-unchanged-svn", false));
                  LOG.debug(" ... recurse=" + allowStorageUpdate);
                  if (fetchRepo) {
                     LOG.debug(" ... fetching");
                     // Opens this updater's repository, not the submodule, and runs the fetch
                     // through that repository's submodule updater.
                     Repository submoduleRepo = this.sessions.open(this.repository);

                     try {
                        // A true result from the fetch also allows recursing.
                        allowStorageUpdate |= submoduleRepo.getSubmoduleUpdater().fetchSubmodule(path, doCheckout, fetchSubmodules, messageSink, new ProgressAdapter(progressView), lineListener);
                     } finally {
                        this.sessions.close(submoduleRepo);
                     }

                     LOG.debug(" ... recurse still=" + allowStorageUpdate);
                  }

                  if (recursive) {
                     LOG.debug(" ... recursive");
                     // Example: with skipModifiedSubmodules set, no uninitialized submodules, the
                     // config flags off, a false fetch result and one modified submodule in the
                     // child, recursion is skipped and the message is printed.
                     if (!allowStorageUpdate && skipModifiedSubmodules && child.modifiedSubmodules.size() > 0) {
                        LOG.debug(" ... but not recurse");
                        messageSink.print("Not recursing into " + PathFormat.format(path) + " because it has modified submodules.");
                     } else {
                        child.updateAll((Collection)null, recursive, fetchTags, fetchType, true, changeNotifier, messageSink, progressView, lineListener);
                     }
                  }

                  // Unlike the first loop, this notification names the parent repository and the
                  // submodule path.
                  changeNotifier.notifyChanged(new RepoChange(this.repository, path), ChangeKind.SUBMODULE_UPDATED, false);
                  LOG.debug(" ... submodule done (" + path + ")");
               }
            }
         }
      }

      LOG.debug(" ... done");
      // Clears the progress text once both loops finish.
      progressView.setText((String)null);
   }

   /**
    * An invalid repository yields an updater with an empty modified set, no uninitialized
    * submodules and the callback kept.
    */
   private static SubmoduleUpdater createForRepository(@NotNull RepositoryLocation location, boolean initializeNew, @NotNull RepoSessions sessions, @Nullable SubmoduleCallback updateCallback, @Nullable SubmoduleHandler updateHandler, int recursionDepth) throws RepoException {
      Repository repo = sessions.open(location);

      SubmoduleUpdater result;
      try {
         Set modifiedSubmodules = new HashSet();
         boolean hasUninitializedSubmodules = false;
         if (repo.isValid()) {
            SubmoduleTable table = SubmoduleTable.of(repo.getRepoState());
            // The list is restricted by the repository's list filter selection, while the status
            // pass below is not.
            SubmoduleList submoduleList = SubmoduleList.of(table, repo.getListFilter().getSelection());
            Iterator iterator = submoduleList.getEntries().iterator();

            while(iterator.hasNext()) {
               SubmoduleEntry submodule = (SubmoduleEntry)iterator.next();
               FilePathSpec path = submodule.getPath();
               // Counts entries whose initialized flag is true or null.
               if (!Boolean.FALSE.equals(submodule.getInitialized())) {
                  modifiedSubmodules.add(path);
               }
            }

            SubmoduleStatuses statuses = SubmoduleStatuses.of(table, true, repo.getOptions());
            iterator = statuses.getEntries().iterator();

            while(iterator.hasNext()) {
               SubmoduleStatus entry = (SubmoduleStatus)iterator.next();
               FilePathSpec path = entry.getPath();
               if (entry.isPresent()) {
                  modifiedSubmodules.add(path);
               } else {
                  // The status of an absent entry is looked up again and must exist.
                  SubmoduleStatus status = Preconditions.checkNotNull(statuses.getStatus(path));
                  if (status.getState() == StatusCode.NOT_INITIALIZED) {
                     hasUninitializedSubmodules = true;
                  }
               }
            }

            RepositoryConfig config = RepositoryConfig.open(location.getPath(), repo.getGlobalConfig());
            // The callback is dropped unless the INITIALIZE_NEW config or the argument enables
            // initializing new submodules; without a callback, updateSubmodule never initializes a
            // missing submodule.
            if (!config.isEffectiveTrue(ConfigKey.INITIALIZE_NEW) && !initializeNew) {
               updateCallback = null;
            }
         }

         result = new SubmoduleUpdater(modifiedSubmodules, location, hasUninitializedSubmodules, initializeNew, sessions, updateCallback, updateHandler, recursionDepth);
      } finally {
         sessions.close(repo);
      }

      return result;
   }

   @Nullable
   private static SubmoduleUpdater createForSubmodule(FilePathSpec path, RepositoryLocation root, boolean initializeNew, @NotNull RepoSessions sessions, @Nullable SubmoduleCallback callback, @Nullable SubmoduleHandler handler, int depth) throws RepoException {
      LOG.debug(" ... checking");
      Repository repo = sessions.open(root);

      RemoteUrl url;
      SubmoduleStatus status;
      try {
         SubmoduleStatuses statuses = SubmoduleStatuses.of(SubmoduleTable.of(repo.getRepoState()), true, repo.getOptions());
         url = statuses.getUrl(path);
         status = statuses.getStatus(path);
      } finally {
         sessions.close(repo);
      }

      if (status != null && url != null) {
         RepositoryLocation submodule = SubmoduleLocation.of(root, path);
         StatusCode code = status.getState();
         // A URL mismatch is fixed through the parent before the updater is built, and any failure
         // is wrapped in a new RepoException.
         if (code == StatusCode.URL_MISMATCH) {
            Repository r = sessions.open(root);

            try {
               r.getSubmoduleUpdater().fixUrl(path, MessageSink.DEFAULT);
            } catch (RepoException e) {
               throw new RepoException(e);
            } finally {
               sessions.close(r);
            }
         }

         if (code != StatusCode.NOT_INITIALIZED) {
            LOG.debug(" ... initialized already");
            return createForRepository(submodule, initializeNew, sessions, callback, handler, depth);
         } else {
            return null;
         }
      } else {
         LOG.debug(" ... status == null || url == null");
         return null;
      }
   }

   @Nullable
   private static SubmoduleUpdater updateSubmodule(RepositoryLocation parentRoot, FilePathSpec path, boolean checkout, boolean initializeNew, boolean fetchTags, FetchType fetchSubmodule, @NotNull RepoSessions sessions, @Nullable SubmoduleCallback updateCallback, @Nullable SubmoduleHandler updateHandler, @NotNull ProgressMonitor monitor, MessageSink messageSink, int recursionDepth) throws RepoException {
      LOG.debug("Update Git submodule " + path + " (checkout=" + checkout + ";fetchType=" + fetchSubmodule + ")");
      Repository parent = sessions.open(parentRoot);

      ObjectKey expectedSubHeadId;
      try {
         RepoSnapshot parentState = parent.getRepoState();
         expectedSubHeadId = parentState.getSubmoduleId(path);
         // With no commit id recorded in the parent, nothing is changed.
         if (expectedSubHeadId == null) {
            LOG.debug(" ... invalid");
            return null;
         }
      } finally {
         sessions.close(parent);
      }

      RepositoryLocation location = SubmoduleLocation.of(parentRoot, path);
      // The child is built before any fetch or checkout, so its modified set and uninitialized
      // flag describe the submodule before this update.
      SubmoduleUpdater childUpdater = createForRepository(location, initializeNew, sessions, updateCallback, updateHandler, recursionDepth + 1);
      Repository repository = sessions.open(location);

      try {
         // An invalid repository, or one without a HEAD, falls through to the initialization step
         // below.
         if (repository.isValid()) {
            ConfigData branchStuff = findTrackedBranch(repository);
            RepoSnapshot state = repository.getRepoState();
            ObjectKey subHeadId = state.getHeadIdOrNull();
            if (subHeadId != null) {
               RemoteInfo remoteInfo = RemoteInfo.loadFromProject(repository, repository.getOptions());
               Iterator remoteIterator = remoteInfo.getRemoteEntries().iterator();

               // Configures or fetches each remote in turn; once the remotes are exhausted,
               // compares the heads and returns.
               while(true) {
                  if (!remoteIterator.hasNext()) {
                     // A checkout happens only when HEAD differs from the parent's recorded commit
                     // and that commit exists locally, which may be only after the fetches above.
                     if (!Objects.equals(expectedSubHeadId, subHeadId) && state.containsId(expectedSubHeadId)) {
                        if (checkout) {
                           try {
                              LOG.debug(" ... checkout");
                              repository.getCheckout().checkout(new DirectRevision(expectedSubHeadId), null, false, true, false, messageSink, monitor);
                              LOG.debug(" ... fast-forward-merging");
                              // Uses the branch data captured before fetching, so the fast-forward
                              // reflects the branch as it was before this update.
                              fastForward(branchStuff, repository, monitor, messageSink);
                           } catch (RepoException e) {
                              if (submoduleRecurseProp.getValue()) {
                                 throw e;
                              }

                              messageSink.print(e.getMessage());
                           }
                        } else if (updateUseGitProp.getValue()) {
                           LOG.debug(" ... using git-submodule-update");
                           Repository parentRepository = sessions.open(parentRoot);

                           try {
                              parentRepository.getSubmodules().update(path, false, false, messageSink, monitor);
                           } finally {
                              sessions.close(parentRepository);
                           }
                        }
                     } else {
                        LOG.debug(" ... heads are equal or not present (expected=" + expectedSubHeadId + ";actual=" + subHeadId + ")");
                     }

                     return childUpdater;
                  }

                  Remote remote = (Remote)remoteIterator.next();
                  RepositoryConfig cfg = RepositoryConfig.open(repository.getPath(), repository.getGlobalConfig());
                  // Example: with FetchType.on and the expected commit already present, the remote
                  // is configured without fetching; with always every remote is fetched; with off
                  // none is.
                  if (fetchSubmodule != FetchType.off && (fetchSubmodule == FetchType.always || !state.containsId(expectedSubHeadId))) {
                     LOG.debug(" ... fetching");
                     repository.getFetcher().fetch(remote, null, cfg.isEffectiveTrue(ConfigKey.FETCH_ALL), fetchTags, false, 0, messageSink, monitor);
                  } else {
                     RemoteConfigurator.configure(remote, repository, messageSink);
                  }

                  RemoteConfigurator.configure(remote, repository);
                  RemoteMapping.mapRemote(remote, location, ChangeNotifier.NOOP, repository, messageSink);
               }
            }

            LOG.debug(" ... actual head is null");
         } else {
            LOG.debug(" ... repository is not valid");
         }
      } finally {
         sessions.close(repository);
      }

      // Example: at depth 1 with initRecursivelyProp false, nothing is initialized and null is
      // returned.
      if (updateCallback != null && (recursionDepth < 1 || initRecursivelyProp.getValue())) {
         LOG.debug(" ... performing the update");
         Repository parentRepository = sessions.open(parentRoot);

         try {
            SubmoduleCommand cmd = parentRepository.getSubmodules();
            // Marks the submodule active, then only initializes it when fetching is off, or runs a
            // full update with fetching otherwise.
            cmd.setActive(path, true);
            boolean needFetch = fetchSubmodule != FetchType.off;
            if (!needFetch) {
               cmd.initSubmodule(path, messageSink);
            } else {
               cmd.update(path, true, needFetch, messageSink, monitor);
            }
         } finally {
            sessions.close(parentRepository);
         }

         Repository submoduleRepository = sessions.open(location);

         try {
            if (submoduleRepository.isValid()) {
               // Runs only when the submodule turned into a valid repository.
               HeadRepair.repair(false, submoduleRepository, messageSink);
            }
         } finally {
            sessions.close(submoduleRepository);
         }

         return childUpdater;
      } else {
         LOG.debug(" ... not initializing");
         return null;
      }
   }

   @Nullable
   private static ConfigData findTrackedBranch(@NotNull Repository repository) throws RepoException {
      RepoSnapshot state = repository.getRepoState();
      Ref2 currentBranch = state.getCurrentBranch();
      if (currentBranch == null) {
         LOG.debug(" ... currentBranch is null");
         return null;
      } else {
         RemoteInfo remoteInfo = RemoteInfo.loadFromProject(repository, repository.getOptions());
         RefEntry3 branchEntry = remoteInfo.findRefConfig(currentBranch);
         if (branchEntry == null) {
            LOG.debug(" ... branchEntry is null");
            return null;
         } else {
            Ref2 trackedBranch = branchEntry.getTarget();
            if (trackedBranch == null) {
               LOG.debug(" ... trackedBranch is null");
               return null;
            } else {
               ObjectKey trackedBranchId = state.resolveBranchId(trackedBranch);
               ObjectKey headCommit = state.getHeadId();
               if (!trackedBranchId.equals(headCommit)) {
                  LOG.debug(" ... currentBranch diverged from trackedBranch (trackedBranchId=" + trackedBranchId + ";headCommit=" + headCommit + ")");
                  return null;
               } else {
                  LOG.debug(" ... yes");
                  return new ConfigData(currentBranch, trackedBranch, headCommit);
               }
            }
         }
      }
   }

   /**
    * Does nothing for null data. Example: with main tracking origin/main, both at A, after
    * checking out B: if main still resolves to A and origin/main resolves to B, main is moved to
    * B; it is reset and checked out when the current branch changed, or fast-forwarded otherwise.
    */
   private static void fastForward(@Nullable ConfigData result, Repository repository, ProgressMonitor monitor, @NotNull MessageSink messageSink) throws RepoException {
      if (result != null) {
         Ref2 currentBranch = (Ref2)result.first;
         Ref2 trackedBranch = (Ref2)result.second;
         RepoSnapshot state = repository.getRepoState();
         ObjectKey headCommit = state.getHeadId();
         ObjectKey resultHeadCommit = (ObjectKey)result.third;
         ObjectKey trackedBranchId = state.resolveRef(trackedBranch);
         ObjectKey currentBranchId = state.resolveBranchId(currentBranch);
         if (!Objects.equals(resultHeadCommit, currentBranchId)) {
            LOG.debug(" ... current branch has changed");
         } else if (!Objects.equals(trackedBranchId, headCommit)) {
            LOG.debug(" ... tracked branch not identical with HEAD");
         } else {
            RepoRefresher.refresh(repository.getRepoState());
            if (!Objects.equals(currentBranch, state.getCurrentBranch())) {
               repository.getBranchUpdater().resetBranch(currentBranch, headCommit, null, messageSink);
               repository.getCheckout().checkout(currentBranch, null, false, false, false, messageSink, monitor);
            } else {
               repository.getFastForwarder().apply(trackedBranch, messageSink);
            }

         }
      }
   }
}
