package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitFlowDelegate extends GitClientWrapper implements GitFlowBackend {
   private final Repository delegate;

   public GitFlowDelegate(Repository client) {
      super(client);
      this.delegate = client;
   }

   @Override
   public Repository getRepository() throws RepositoryAccessException {
      return this.delegate;
   }

   @Override
   public StoreOptions getOptions() {
      return this.delegate.getOptions();
   }

   @Override
   public boolean isModified() throws RepoException {
      return this.delegate.getStatus().hasModifications(true, false);
   }

   @Override
   public boolean isDirty() throws RepoException {
      return this.delegate.getStatus().hasEntries(EolFixScope.DIRTY);
   }

   @Override
   public boolean isDirtyOrStaged() throws RepoException {
      return this.delegate.getStatus().hasEntriesOrStaged(true, EolFixScope.DIRTY);
   }

   @Override
   public void updateRef(@NotNull NamedRef2 ref, @NotNull CommandContext context, @NotNull ProgressMonitor monitor) throws RepoException {
      this.delegate.getRefs().update(ref, context, monitor);
   }

   @Override
   public void addRemoteBranch(@NotNull RefEntry2 entry, @Nullable String name, boolean firstOption, boolean secondOption, @NotNull SubmoduleHandler submoduleHandler, @NotNull CommandContext context, ProgressMonitor monitor) throws RepoException {
      // Remember the submodule state before the change, so the submodules can be updated afterwards
      SubmoduleUpdater updater = SubmoduleUpdater.create(this.delegate.getLocation(), false, RepoSessions.of(this.delegate), null, null);
      this.delegate.getRemotes().addBranch(entry, name, firstOption, false, secondOption, context, monitor);
      SubmoduleUpdater.updateIfPresent(updater, null, true, false, FetchType.on, context, submoduleHandler, monitor, LineListener.NONE);
   }

   @Override
   public void commit(@NotNull String message, @Nullable CommitMeta meta, @NotNull CommandContext context, ProgressMonitor monitor) throws RepoException {
      this.delegate.getCommits().commit(message, false, false, true, false, false, meta, context, monitor);
   }

   @Override
   public void resetHead(@NotNull RefEntry2 target, boolean firstOption, boolean secondOption, boolean thirdOption, @Nullable String message, @NotNull CommandContext context) throws RepoException {
      this.delegate.getHead().reset(target, firstOption, secondOption, true, thirdOption, message, context);
   }

   @Override
   public void moveHead(@NotNull RefEntry2 target, @NotNull CommandContext context) throws RepoException {
      this.delegate.getHead().moveTo(target, context);
   }

   @Override
   public void merge(@Nullable RefEntry2 base, @Nullable ObjectKey key, @NotNull RefEntry2 target, boolean option, @NotNull CommandContext context, @NotNull ProgressMonitor monitor, @NotNull LineListener listener) throws RepoException {
      this.delegate.getMerge().merge(base, key, target, option, false, true, context, monitor);
   }

   @Override
   public void createBranch(@NotNull Ref2 branch, @Nullable RefEntry2 start, boolean option, @NotNull CommandContext context) throws RepoException {
      this.delegate.getBranches().create(branch, start, option, context);
   }

   @Override
   public void deleteBranch(@NotNull Ref2 branch, @NotNull CommandContext context) throws RepoException {
      BranchDeleter.of(this.delegate).delete(branch, context);
   }

   @Override
   public void tagCommit(@NotNull String name, @NotNull RefEntry2 target, boolean option, @Nullable String message, @NotNull CommandContext context) throws RepoException {
      this.delegate.getTags().create(name, target, option, null, message, context);
   }

   @Override
   public void setUpstream(@NotNull Ref2 branch, @NotNull Ref2 upstream, @NotNull CommandContext context) throws RepoException {
      RemoteInfo.setUpstream(branch, upstream, context, this.delegate);
   }

   @Override
   public void setRemoteBranch(@NotNull Ref2 branch, @NotNull Ref2 remoteBranch, @Nullable String name, @NotNull CommandContext context) throws RepoException {
      this.delegate.getRemoteRefs().setTracking(branch, remoteBranch, name, context);
   }

   @Override
   public void runOperation(@NotNull GitFlowOperation operation, @NotNull String title, boolean option, @NotNull CommandContext context, @NotNull ProgressMonitor monitor, @NotNull CommandOptions options, @NotNull CommandCallbacks callbacks) throws RepoException {
      CommandRunner.create(title, this.delegate, context, false, option, ProgressMonitor.NONE, options, callbacks, (answer, client, operationContext, operationMonitor) -> {
         Preconditions.check(answer != Answer.yes);
         operation.runOperation(operationContext, operationMonitor);
      }).run();
   }

   @Override
   public void updateSubmodules(@NotNull SubmoduleHandler submoduleHandler, @NotNull CommandContext context) throws RepoException {
      SubmoduleUpdater.updateSubmodules(null, null, null, this.delegate, context, submoduleHandler, OutputListener.NONE, LineListener.NONE);
   }
}
