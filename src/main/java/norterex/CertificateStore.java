package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where the Hobby-Use certificates come from, and whether an administrator manages the statistics settings
 * ({@code statistics.managed}).
 */
public final class CertificateStore {

  private static final CertificateStore instance = new CertificateStore();

  @NotNull
  public static CertificateStore getInstance() {
    return instance;
  }

  private CertificateStore() {
  }

  public boolean isManaged() {
    return Config.getBoolean("statistics.managed", false);
  }

  @NotNull
  public String getServerUrl() {
    return Config.getString("hobbyLicenseCheck.certificateServer.url", "https://api.license-server.example/api/certificates/");
  }

  @NotNull
  public VerificationKey getPublicKey() {
    return ActivationRequest.loadPublicKey();
  }
}
