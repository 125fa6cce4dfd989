/*
 * Wraps an open Repository3 for one operation. Each getter forwards to it, and release() closes
 * it.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An open repository as an operation holds it, until it releases it.
 */
public final class RepositoryHandle {

  private final Repository3 repository;

  public RepositoryHandle(@NotNull Repository3 repository) {
    this.repository = repository;
  }

  @NotNull
  public Repository3 getRepository() {
    return repository;
  }

  @Nullable
  public ObjectKey getHead() {
    return repository.getHead();
  }

  public boolean isBare() {
    return repository.isBare2();
  }

  @NotNull
  public Path getRoot() {
    return repository.getLayout().getPath();
  }

  /**
   * The negation of isBare().
   */
  public boolean hasWorkingTree() {
    return !repository.isBare2();
  }

  @NotNull
  public WorkingTree getWorkingTree() {
    // Builds a new WorkingTree on each call from the work tree directory and a fresh StoreOptions
    // over the repository's options.
    return new WorkingTree(repository.requireWorkTreeDir(), new StoreOptions(repository.getOptions()));
  }

  public void release() {
    repository.close();
  }
}
