package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One CI build or run of a branch, as a {@link StatusProvider} found it.
 */
public interface StatusEntry {
  /**
   * @return the job, build configuration or workflow
   */
  @NotNull
  String getContext();

  /**
   * @return the build's number or status text
   */
  @NotNull
  String getDescription();

  /**
   * @return the branch the build ran for, as it was asked
   */
  @NotNull
  Ref2 getCommitId();

  /**
   * @return the commit the build built, null when the service didn't say
   */
  @Nullable
  ObjectKey getTargetUrl();

  @NotNull
  StatusState getState();

  @Nullable
  Date getCreatedAt();

  @NotNull
  String getDetails();
}
