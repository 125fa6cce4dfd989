package norterex;

class TokenCredentials implements Credentials {

  final BitbucketSession           provider;
  final BitbucketAccount           account;
  final CredentialsFactory         factory;

  TokenCredentials(final CredentialsFactory factory, final BitbucketSession s, final BitbucketAccount account) {
    this.factory = factory;
    this.provider = s;
    this.account = account;
  }

  @Override
  public String getUsername() {
    return "x-token-auth";
  }

  @Override
  public String getPassword() {
    return provider.getToken();
  }

  @Override
  public void onVerified(final boolean accepted) {
    if (!accepted) {
      account.cacheConnection(null);
    }
  }
}
