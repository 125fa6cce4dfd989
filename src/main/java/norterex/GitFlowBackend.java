/*
 * The repository operations the built-in Git-Flow calls: three status checks, then writes to refs,
 * HEAD, commits, branches, tags, upstreams and submodules, plus merges and arbitrary operations.
 * Every method may throw RepoException. The status checks take no arguments, while every other
 * method takes a CommandContext and some also take a ProgressMonitor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the built-in Git-Flow does on a repository.
 */
public interface GitFlowBackend {
   boolean isModified() throws RepoException;

   boolean isDirty() throws RepoException;

   boolean isDirtyOrStaged() throws RepoException;

   void updateRef(@NotNull NamedRef2 ref, @NotNull CommandContext context, @NotNull ProgressMonitor monitor) throws RepoException;

   /**
    * The two boolean options are positional and unnamed, so callers must keep their order. The
    * branch name may be null.
    */
   void addRemoteBranch(@NotNull RefEntry2 entry, @Nullable String name, boolean firstOption, boolean secondOption, @NotNull SubmoduleHandler submoduleHandler, @NotNull CommandContext context, ProgressMonitor monitor) throws RepoException;

   void commit(@NotNull String message, @Nullable CommitMeta meta, @NotNull CommandContext context, ProgressMonitor monitor) throws RepoException;

   void resetHead(@NotNull RefEntry2 target, boolean firstOption, boolean secondOption, boolean thirdOption, @Nullable String message, @NotNull CommandContext context) throws RepoException;

   void moveHead(@NotNull RefEntry2 target, @NotNull CommandContext context) throws RepoException;

   /**
    * base and key may be null, while target, context, monitor and listener are required. The
    * listener receives lines from the merge.
    */
   void merge(@Nullable RefEntry2 base, @Nullable ObjectKey key, @NotNull RefEntry2 target, boolean option, @NotNull CommandContext context, @NotNull ProgressMonitor monitor, @NotNull LineListener listener) throws RepoException;

   void createBranch(@NotNull Ref2 branch, @Nullable RefEntry2 start, boolean option, @NotNull CommandContext context) throws RepoException;

   void deleteBranch(@NotNull Ref2 branch, @NotNull CommandContext context) throws RepoException;

   void tagCommit(@NotNull String name, @NotNull RefEntry2 target, boolean option, @Nullable String message, @NotNull CommandContext context) throws RepoException;

   void setUpstream(@NotNull Ref2 branch, @NotNull Ref2 upstream, @NotNull CommandContext context) throws RepoException;

   void setRemoteBranch(@NotNull Ref2 branch, @NotNull Ref2 remoteBranch, @Nullable String name, @NotNull CommandContext context) throws RepoException;

   /**
    * Runs a GitFlowOperation under a title. That operation's own method receives an
    * OperationContext, not the CommandContext passed here.
    */
   void runOperation(@NotNull GitFlowOperation operation, @NotNull String title, boolean option, @NotNull CommandContext context, @NotNull ProgressMonitor monitor, @NotNull CommandOptions options, @NotNull CommandCallbacks callbacks) throws RepoException;

   void updateSubmodules(@NotNull SubmoduleHandler submoduleHandler, @NotNull CommandContext context) throws RepoException;
}
