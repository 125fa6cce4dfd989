package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The program's services, as the app context hands them out.
 */
public interface AppServices {

  @NotNull
  FileSystemService getFileSystem();

  /**
   * Named getTaskRunner but returns the TaskScheduler; never null.
   */
  @NotNull
  TaskScheduler getTaskRunner();
}
