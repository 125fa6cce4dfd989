package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A file of a repository's work tree, as a view lists it.
 */
public interface WorkspaceFile {

  @NotNull
  RepositoryLocation getRoot();

  @NotNull
  FilePathSpec getFile();
}
