/*
 * Adapts a Repository to GitFlowBackend by forwarding each git-flow step to one of the
 * repository's command objects: working tree, fetcher, checkout, commits, reset, merge, branches,
 * tags or config. The same Repository goes to the superclass and into a field, so every call acts
 * on that one repository. Helpers such as the tracking configurator, operation context, submodule
 * updater and command runner are built fresh inside each call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitFlowDelegate extends GitClientWrapper implements GitFlowBackend {
   /**
    * The repository every method delegates to, also handed to the superclass by the constructor.
    */
   private final Repository delegate;

   public GitFlowDelegate(Repository client) {
      super(client);
      this.delegate = client;
   }

   @Override
   public Repository getRepository() throws StorageException {
      return this.delegate;
   }

   @Override
   public StoreOptions getOptions() {
      return this.delegate.getOptions();
   }

   @Override
   public boolean isModified() throws RepoException {
      // The three status checks differ only in the arguments given to the working tree's isClean,
      // and each returns true when that check finds the tree not clean.
      return !this.delegate.getWorkingTree().isClean(true, false);
   }

   @Override
   public boolean isDirty() throws RepoException {
      return !this.delegate.getWorkingTree().isClean(false, EolFixScope.DIRTY);
   }

   @Override
   public boolean isDirtyOrStaged() throws RepoException {
      return !this.delegate.getWorkingTree().isClean(true, EolFixScope.DIRTY);
   }

   @Override
   public void updateRef(@NotNull NamedRef2 ref, @NotNull CommandContext context, @NotNull ProgressMonitor monitor) throws RepoException {
      // Fetches just the given ref with every flag false and no progress listener, reporting only
      // through the supplied monitor.
      this.delegate.getFetcher().fetch(ref, null, false, false, false, 0, ProgressListener.NONE, monitor);
   }

   @Override
   public void addRemoteBranch(@NotNull RefEntry2 entry, @Nullable String name, boolean firstOption, boolean secondOption, @NotNull SubmoduleHandler submoduleHandler, @NotNull CommandContext context, ProgressMonitor monitor) throws RepoException {
      // Remember the submodule state before the change, so the submodules can be updated afterwards
      SubmoduleUpdater updater = SubmoduleUpdater.create(this.delegate.getLocation(), false, RepoSessions.of(this.delegate), null, submoduleHandler);
      // The caller's two flags go in the third and fifth checkout positions, with a fixed false
      // between them.
      this.delegate.getCheckout().checkout(entry, name, firstOption, false, secondOption, ProgressListener.NONE, monitor);
      // Runs only once checkout has returned, so the submodule pass sees the newly checked-out
      // state, with FetchType.on as the fetch mode.
      SubmoduleUpdater.updateIfPresent(updater, null, true, false, FetchType.on, MessageSink.DEFAULT, ChangeNotifier.NOOP, monitor, LineListener.NONE);
   }

   @Override
   public void commit(@NotNull String message, @Nullable CommitMeta meta, @NotNull CommandContext context, ProgressMonitor monitor) throws RepoException {
      this.delegate.getCommits().commit(message, false, false, true, false, false, meta, context, monitor);
   }

   @Override
   public void resetHead(@NotNull RefEntry2 target, boolean firstOption, boolean secondOption, boolean thirdOption, @Nullable String message, @NotNull CommandContext context) throws RepoException {
      // Passes the three caller flags through in order and puts a fixed true in the fourth reset
      // position.
      this.delegate.getResetCommand().reset(target, firstOption, secondOption, true, thirdOption, message, context);
   }

   @Override
   public void moveHead(@NotNull RefEntry2 target, @NotNull CommandContext context) throws RepoException {
      this.delegate.getCheckout().checkout(target, null, false, false, false, ProgressListener.NONE, ProgressMonitor.NONE);
   }

   @Override
   public void merge(@Nullable RefEntry2 base, @Nullable ObjectKey key, @NotNull RefEntry2 target, boolean option, @NotNull CommandContext context, @NotNull ProgressMonitor monitor, @NotNull LineListener listener) throws RepoException {
      // The target entry is reduced to its ref and wrapped with Ref2.of, the form the merge
      // command takes.
      this.delegate.getMergeCommand().execute(Ref2.of(target.getRef()), option, true, true, false, null, monitor);
   }

   @Override
   public void createBranch(@NotNull Ref2 branch, @Nullable RefEntry2 start, boolean option, @NotNull CommandContext context) throws RepoException {
      this.delegate.getBranches().create(branch, start, option, context);
   }

   @Override
   public void deleteBranch(@NotNull Ref2 branch, @NotNull CommandContext context) throws RepoException {
      new OperationContext(this.delegate).deleteBranch(branch, false, MessageSink.DEFAULT);
   }

   @Override
   public void tagCommit(@NotNull String name, @NotNull RefEntry2 target, boolean option, @Nullable String message, @NotNull CommandContext context) throws RepoException {
      this.delegate.getTags().tag(name, target, option, null, message, ProgressListener.NONE);
   }

   @Override
   public void setUpstream(@NotNull Ref2 branch, @NotNull Ref2 upstream, @NotNull CommandContext context) throws RepoException {
      // setUpstream and setRemoteBranch make the same TrackingConfigurator call, configuring the
      // first ref against the second.
      new TrackingConfigurator(this.delegate.getConfig()).configure(branch, upstream, MessageSink.DEFAULT);
   }

   @Override
   public void setRemoteBranch(@NotNull Ref2 branch, @NotNull Ref2 remoteBranch, @Nullable String name, @NotNull CommandContext context) throws RepoException {
      new TrackingConfigurator(this.delegate.getConfig()).configure(branch, remoteBranch, MessageSink.DEFAULT);
   }

   @Override
   public void runOperation(@NotNull GitFlowOperation operation, @NotNull String title, boolean option, @NotNull CommandContext context, @NotNull ProgressMonitor monitor, @NotNull CommandOptions options, @NotNull CommandCallbacks callbacks) throws RepoException {
      CommandRunner.create(title, this.delegate, context, false, option, ProgressMonitor.NONE, options, callbacks, (answer, client, operationContext, operationMonitor) -> {
         // The operation runs only after the check that the runner's answer is not yes.
         Preconditions.check(answer != Answer.yes);
         // The operation gets the context and monitor that the runner hands to this callback;
         // run() starts the runner as soon as it is created.
         operation.runOperation(operationContext, operationMonitor);
      }).run();
   }

   @Override
   public void updateSubmodules(@NotNull SubmoduleHandler submoduleHandler, @NotNull CommandContext context) throws RepoException {
      SubmoduleUpdater.updateSubmodules(null, null, submoduleHandler, this.delegate, MessageSink.DEFAULT, ChangeNotifier.NOOP, ProgressMonitor.NONE, LineListener.NONE);
   }
}
