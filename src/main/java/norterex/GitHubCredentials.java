package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitHub account's token for git at github.com or the account's Enterprise server.
 */
final class GitHubCredentials implements Credentials {

  final CredentialsFactory factory;
  @NotNull
  final String token;
  @NotNull
  final RemoteUrl remoteUrl;
  @NotNull
  final GitHubAccount account;

  GitHubCredentials(@NotNull CredentialsFactory factory, @NotNull String token, @NotNull RemoteUrl remoteUrl, @NotNull GitHubAccount account) {
    this.factory = factory;
    this.token = token;
    this.remoteUrl = remoteUrl;
    this.account = account;
  }

  @Override
  public String getUsername() {
    return account.getAccount();
  }

  @Override
  public String getPassword() {
    return token;
  }

  /**
   * A refused token: if GitHub refuses the account the repository's organization, that is the error, else the
   * account's configuration is to be checked.
   */
  @Override
  public void onVerified(boolean accepted) throws RepoException {
    if (!accepted) {
      factory.verifyOrganizationAccess(remoteUrl, account);
      throw CredentialsFactory.createAuthException(token, "GitHub");
    }
  }
}
