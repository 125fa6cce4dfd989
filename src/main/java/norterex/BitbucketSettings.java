/*
 * Holds one Bitbucket account's tokens, owner, account name and OAuth consumer version in plain
 * mutable fields; BitbucketConfig saves and loads them, BitbucketCredentials.applyTo writes new
 * tokens in, and commit drops the access token.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Bitbucket account: its OAuth tokens, and the user they belong to.
 */
public final class BitbucketSettings extends RemoteSettings implements BitbucketDescriptor {

  @Nullable
  private String refreshToken;
  @Nullable
  private String accessToken;
  @Nullable
  private String owner;
  @Nullable
  private String accountName;
  @Nullable
  private BitbucketAppVersion appVersion;

  public BitbucketSettings(@NotNull Object owner) {
    super(owner);
  }

  @Override
  public boolean isOAuthSupported() {
    return true;
  }

  @NotNull
  @Override
  public String getRemoteName() {
    return "bitbucket";
  }

  @Nullable
  public String getRefreshToken() {
    return refreshToken;
  }

  public void setRefreshToken(@Nullable String refreshToken) {
    this.refreshToken = refreshToken;
  }

  @Nullable
  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(@Nullable String accessToken) {
    this.accessToken = accessToken;
  }

  @Nullable
  @Override
  public String getOwner() {
    return owner;
  }

  public void setOwner(@Nullable String owner) {
    this.owner = owner;
  }

  @Nullable
  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(@Nullable String accountName) {
    this.accountName = accountName;
  }

  @Nullable
  public BitbucketAppVersion getAppVersion() {
    return appVersion;
  }

  /**
   * Sets the field that getAppVersion reads; null means no version is known.
   */
  public void setVersion(@Nullable BitbucketAppVersion appVersion) {
    this.appVersion = appVersion;
  }

  /**
   * The entered refresh token takes effect: an access token of an earlier one is dropped.
   */
  public void commit() {
    // Only the access token is cleared; the refresh token stays, so the account is left with just
    // the refresh token.
    accessToken = null;
  }
}
