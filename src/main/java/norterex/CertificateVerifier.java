/*
 * Builds certification requests for a repository URL and commit, and turns signed server responses
 * into Certificate objects, whether they come fresh from the server or are read from a file. The
 * server URL and verification key are fixed for each instance. parseResponse checks the response
 * with the key and requires Url, CommitId and ExpiresAt. requestCertificate also refuses a
 * certificate issued for another URL or commit. read turns any response or certificate failure
 * into null and only I/O failures into an exception.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Requests Hobby-Use certificates from the certificate server and reads them, verifying their signature.
 */
final class CertificateVerifier extends ServerRequest {

  @NotNull
  static CertificateVerifier create(@NotNull String serverUrl, @NotNull VerificationKey key) {
    return new CertificateVerifier(serverUrl, key);
  }

  @NotNull
  private final String serverUrl;
  @NotNull
  private final VerificationKey key;

  private CertificateVerifier(@NotNull String serverUrl, @NotNull VerificationKey key) {
    this.serverUrl = serverUrl;
    this.key = key;
  }

  /**
   * @return the certificate, or <code>null</code> if the file holds none whose signature verifies
   */
  @Nullable
  Certificate read(@NotNull Path file) throws CertificateException {
    try {
      // Any failed check in parseResponse, such as a missing expiry date, gives null here rather
      // than an exception; a missing or unreadable file still throws.
      return (Certificate) parseResponse(Files.readAllBytes(file));
    } catch (IOException e) {
      throw CertificateException.wrap(e);
    } catch (ResponseException | CertificateException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  @NotNull
  Certificate requestCertificate(@NotNull String url, @NotNull ObjectKey commitId, @NotNull String licenseId, @NotNull License license) throws CertificateException {
    final JSONObject request = new JSONObject();
    request.put("Url", url);
    request.put("CommitId", commitId.getName());
    request.put("LicenseId", licenseId);
    // The license bytes travel as Base64 text inside the JSON body.
    request.put("License", Base64.getEncoder().encodeToString(license.getBytes()));

    final StringWriter json = new StringWriter();
    new IndentedJsonWriter("  ", json).write(request);
    final URL target = LicenseServerBase.buildUrl(serverUrl, "certify");
    final Certificate certificate = (Certificate) post(target, json.toString());
    // Refuses a correctly signed certificate that was issued for a different repository URL or
    // commit than the one requested.
    if (!certificate.getUrl().equals(url) || !certificate.getCommitId().equals(commitId)) {
      throw CertificateException.withCode("C02");
    }
    return certificate;
  }

  @NotNull
  @Override
  protected Object parseResponse(@NotNull byte[] responseContent) throws ResponseException, CertificateException {
    final ResponseData data = new SignedResponseReader(key.first, key.second, true).read(new ByteArrayInputStream(responseContent));
    final String url = data.getRequiredString("Url");
    final Date expiryDate = data.getDateTime("ExpiresAt");
    // A response without ExpiresAt is refused.
    if (expiryDate == null) {
      throw CertificateException.withCode("C01");
    }

    try {
      return new Certificate(url, new ObjectKey(ObjectId.fromString(data.getRequiredString("CommitId"))), expiryDate, responseContent);
    } catch (IllegalArgumentException e) {
      throw new ResponseException(e);
    }
  }
}
