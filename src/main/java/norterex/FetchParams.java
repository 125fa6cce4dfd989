/*
 * Holds a user, a pull-request list, a hosting service and a remote in final fields that the
 * constructor assigns once.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class FetchParams {

  final UserIdentity user;

  final List pullRequests;

  @NotNull final HostingService provider;

  final Remote session;

  public FetchParams(@NotNull UserIdentity user,
    @NotNull List pullRequests, @NotNull HostingService provider,Remote session) {
    this.user = user;
    this.pullRequests = pullRequests;
    this.provider = provider;
    this.session = session;
  }

}
