/*
 * Gives git the account's login and token as user name and password. A refused token becomes the
 * authentication error raised for GitLab.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitLab account's token for git at its server.
 */
final class GitLabCredentials implements Credentials {

  @NotNull
  final String login;
  @NotNull
  final GitLabSettings account;

  GitLabCredentials(@NotNull CredentialsFactory factory, @NotNull String login, @NotNull GitLabSettings account) {
    this.login = login;
    this.account = account;
  }

  @Override
  public String getUsername() {
    return login;
  }

  @Override
  public String getPassword() {
    // The token is read from the account on each call, not taken at construction.
    return account.getToken();
  }

  @Override
  public void onVerified(boolean accepted) throws RepoException {
    if (!accepted) {
      throw CredentialsFactory.createAuthException(account.getToken(), "GitLab");
    }
  }
}
