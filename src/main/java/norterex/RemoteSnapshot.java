/*
 * Holds a user with lists of pull requests, comments and events in public final fields that the
 * constructor assigns once.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RemoteSnapshot {

  public final UserIdentity user;
  public final List pullRequests;
  public final List comments;

  @NotNull public final List events;

  public RemoteSnapshot(
    @NotNull UserIdentity user,
    @NotNull List pullRequests,
    @NotNull List comments,
    @NotNull List events) {
    this.user = user;
    this.pullRequests = pullRequests;
    this.comments = comments;
    this.events = events;

  }
}
