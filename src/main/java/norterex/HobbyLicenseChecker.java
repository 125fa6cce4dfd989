/*
 * Decides whether a repository may be opened under a hobby-type license, and cancels the open with
 * an explanatory dialog when it may not. update runs each check under one lock and calls
 * checkLicense. checkLicense first accepts the repository if any remote has a cached certificate
 * whose commit is close enough to HEAD. Failing that, it accepts the repository as private if its
 * history shows few distinct authors. Otherwise it asks the user to let the public-looking remotes
 * be certified by the certificate server, then re-scans the cache to confirm. Certificates are
 * cached per remote under dataDir, in a directory named by a digest of the remote URL.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.syntevo.norterex.Icons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HobbyLicenseChecker implements RepoOpenValidator {

  private static final Logger log = LoggerFactory.getLogger("norterex.license");

  /**
   * Defaults to true; when false, checkSingleAuthor fails at once, so only certified public
   * repositories can be opened.
   */
  private static final boolean PRIVATE_REPOSITORIES_ALLOWED = Config.getBoolean("hobbyLicenseCheck.privateRepositoriesAllowed", true);
  /**
   * URLs with one of these schemes pass checkPublicRemote; any other explicit scheme is rejected
   * there.
   */
  private static final Set PUBLIC_SCHEMES = Set.of("https", "http", "git", "ssh");

  /**
   * Shared by every instance made through create, so a repository marked private or a URL marked
   * rejected stays marked for all such checkers in the process.
   */
  private static final PrivateRepoRegistry DEFAULT_PRIVATE_REPO_REGISTRY = new PrivateRepoRegistry();
  /**
   * Each limit is capped by Math.min whatever the configuration says, so the three sum to at most
   * 160, the bound hasValidCertificate compares against. SAFETY_MARGIN is also the number of
   * parents walked back from the first public commit found.
   */
  private static final int SAFETY_MARGIN = Math.min(10, Config.getInt("hobbyLicenseCheck.safetyMargin", 0, 10, 10));
  /**
   * Extra slack in the distance check only; it plays no part in choosing the commit to certify.
   */
  private static final int TOLERANCE = Math.min(100, Config.getInt("hobbyLicenseCheck.tolerance", 0, 100, 100));
  /**
   * Number of further ancestors searched for the commit to certify, starting where the
   * SAFETY_MARGIN walk ended.
   */
  private static final int CERTIFY_RANGE = Math.min(50, Config.getInt("hobbyLicenseCheck.certifyRange", 0, 50, 50));

  /**
   * Guards each whole check in update; this also serializes use of the shared digest, since
   * MessageDigest is not safe for concurrent calls.
   */
  private final Object lock;
  private final License license;
  /**
   * Root of the certificate cache; each remote gets a subdirectory named by resolveCacheDir.
   */
  private final @NotNull Path dataDir;
  private final @NotNull CertificateStore certificateStore;
  private final @NotNull MessageBundle usageTracker;
  private final @NotNull PrivateRepoRegistry privateRepoRegistry;
  private final ProcessContext processContext;
  /**
   * Reused for every cache directory name; digest() resets it after each call.
   */
  private final MessageDigest digest;


  /**
   * Public entry point; it always passes the shared static registry, while the private constructor
   * accepts any registry.
   */
  public static HobbyLicenseChecker create(@NotNull License license, @NotNull Path dataDir, @NotNull CertificateStore certificateStore, @NotNull MessageBundle usageTracker, @NotNull ProcessContext processContext) {
    return new HobbyLicenseChecker(license, dataDir, certificateStore, usageTracker, DEFAULT_PRIVATE_REPO_REGISTRY, processContext);
  }

  /**
   * Accepts a remote URL only if its lowercased scheme is in PUBLIC_SCHEMES, or if it is
   * scp-style: no scheme, not a local path, with both host and user and no ':' in the user. With a
   * scheme, a URL carrying a user is rebuilt from scheme, host and path only, and that result
   * later keys the remote map and the cache directory. Scp-style URLs such as git@host:r.git are
   * returned unchanged. Anything else, including a file path, throws.
   */
  @NotNull
  static RemoteUrl checkPublicRemote(@NotNull Path repositoryDir, @NotNull RemoteUrl remoteUrl) throws LicenseRestrictionException {
    String scheme = Strings.toLowerCase(remoteUrl.getScheme());
    String user = remoteUrl.getUser();
    String host = remoteUrl.getHost(false);

    if (scheme != null && PUBLIC_SCHEMES.contains(scheme)) {
      if (user != null) {
        // strip the user from the URL
        remoteUrl = RemoteUrl.create(scheme, null, host, remoteUrl.getPath(false), false);
        return remoteUrl;
      } else {
        return remoteUrl;
      }
    }
    if (scheme == null && !remoteUrl.isLocalPath() && host != null && user != null && !user.contains(":")) {
      return remoteUrl;
    }
    throw new LicenseRestrictionException(repositoryDir, remoteUrl, null, "The remote does not point to a public repository.");
  }


  private HobbyLicenseChecker(@NotNull License license, @NotNull Path dataDir, @NotNull CertificateStore certificateStore, @NotNull MessageBundle usageTracker,
                              @NotNull PrivateRepoRegistry privateRepoRegistry, @NotNull ProcessContext processContext) {
    this.lock = new Object();
    this.license = license;
    this.dataDir = dataDir;
    this.certificateStore = certificateStore;
    this.usageTracker = usageTracker;
    this.privateRepoRegistry = privateRepoRegistry;
    this.processContext = processContext;
    this.digest = createDigest();
  }

  /**
   * Must run on a background thread. Any LicenseRestrictionException from checkLicense becomes a
   * dialog followed by a CancelException, so the caller sees a cancelled open rather than the
   * license error. An exception with its own title is shown as is; otherwise the message names the
   * repository directory, the remote if any, and the reason.
   */
  @Override
  public void update(@NotNull Set<ObjectKey> commitIds, @NotNull RemoteInfo remoteInfo, @NotNull RepoSession session, @NotNull TaskMonitor task, @NotNull RepoQueryRunner queryRunner) throws RepoException {
    ThreadChecker.checkBackgroundThread();

    synchronized (lock) {
      try {
        checkLicense(commitIds, queryRunner, remoteInfo, session, task);
      } catch (LicenseRestrictionException e) {
        String title;
        String message;
        // Set in this file by the too-many-authors failure of checkSingleAuthor; when true the
        // prompt gets extra options.
        boolean swPrivate = e.showOptions;
        if (e.title != null) {
          title = e.title;
          message = e.getMessage();
        } else {
          StringBuilder msg = new StringBuilder();
          msg.append("Please consider to purchase a commercial license. Your NorteRex Hobby-Use license is not sufficient to open the repository:\n\n");
          msg.append(e.repositoryDir);

          if (e.remoteUrl != null) {
            msg.append("\n\n");
            msg.append("Remote:");
            msg.append("\n\n");
            msg.append(e.remoteUrl.toString());
          }

          msg.append("\n\n");
          msg.append(e.getMessage());

          title = "Can't open this repository.";
          message = msg.toString();
        }
        UiThread.showDialog(() -> {
          Prompt prompt = Prompt.create("sgHobbyLicensePublicRepositoryValidationFailure", "Hobby-Use License", title, message, false, processContext);
          if (swPrivate) {
            prompt.addOptions(new DialogOptions(false, true, false), new DialogAction());
          }
          return prompt;
        });

        // Thrown for every license failure after the dialog request, so the repository open stops.
        throw new CancelException();
      }
    }

  }

  /**
   * Returns normally when the repository may be opened and throws LicenseRestrictionException
   * otherwise. The cheap steps run first: cached certificates, then the private registry and
   * author scan. Only after those fail comes the public path, which may contact the certificate
   * server. A non-hobby license skips all checks.
   */
  private void checkLicense(@NotNull Set<ObjectKey> commitIds, @NotNull RepoQueryRunner queryRunner, @NotNull RemoteInfo remoteInfo, @NotNull RepoSession session, @NotNull TaskMonitor task) throws LicenseRestrictionException, RepoException {
    if (license.getContent().getType() != LicenseType.hobby) {
      return;
    }

    Repository3 repository = session.getRepository();
    Path repositoryDir = repository.getWorkTreeDir();

    String licenseId = license.getContent().getLicenseId();
    if (licenseId == null) {
      throw new LicenseRestrictionException(repositoryDir, null, null, "Invalid license");
    }
    // A repository with any svn-remote config section is refused outright.
    if (!repository.getConfig2().getSubsections("svn-remote").isEmpty()) {
      throw new LicenseRestrictionException(repositoryDir, null, null, "SVN not supported");
    }

    // If any remote URL fails checkPublicRemote, remotes stays null and the certificate steps are
    // skipped, leaving only the private path.
    Map<RemoteUrl, Remote> remotes = null;
    try {
      remotes = collectRemotes(repositoryDir, remoteInfo);
    } catch (LicenseRestrictionException ignored) {
    }

    Pair<Set<RemoteUrl>, Boolean> certificatesResult = null;
    if (remotes != null && remotes.size() > 0) {
      try {
        // Succeeds if at least one remote has a certificate close enough to HEAD. The first
        // element holds the remotes that lack one, and these become the candidates for
        // certification below. A RepoException here is only logged, leaving certificatesResult
        // null.
        certificatesResult = scanCertificates(remotes.keySet(), queryRunner, task);
        if (certificatesResult.second) {
          return;
        }
      } catch (RepoException e) {
        log.debug(e.getMessage());
      }
    }

    LicenseRestrictionException privateFailure;
    try {
      // A work-tree directory already marked private skips the author scan.
      if (privateRepoRegistry.isPrivate(repositoryDir)) {
        return;
      }

      log.debug("Checking '" + repositoryDir + "' private conditions");

      logUsage("private");
      // Throws when too many authors are found; returning means the repository counts as private
      // and is remembered in the registry.
      checkSingleAuthor(commitIds, repository);

      log.debug("Repository '" + repositoryDir + "' is considered as private");
      logUsage("private.success");
      privateRepoRegistry.markPrivate(repositoryDir);
      return;
    } catch (LicenseRestrictionException e) {
      log.debug("Repository '" + repositoryDir + "' is not considered as private");
      logUsage("private.failure");
      privateFailure = e;
    }

    // Without candidate remotes there is nothing to certify, so the private-check failure is what
    // the user sees.
    if (certificatesResult == null || certificatesResult.first.isEmpty()) {
      throw privateFailure;
    }
    log.info(privateFailure.getMessage());
    logUsage("public");

    // Only candidates whose host does not resolve to a site-local address go on; for example, a
    // remote on a 192.168.x.x host is dropped here.
    Set<RemoteUrl> publicUrls = filterPublicUrls(repositoryDir, certificatesResult.first);
    if (publicUrls.isEmpty()) {
      logUsage("public.noUrl");
      throw new LicenseRestrictionException(repositoryDir, null, null, "The repository is not public.");
    }

    // If every candidate still has a certificate file after the scan deleted the expired ones, the
    // blacklist, rejection and consent steps are skipped and certification runs directly.
    boolean localCertificates = allHaveLocalCertificates(publicUrls);
    if (!localCertificates) {
      // Listed licenses cannot get new certificates and fail here with the same message as a
      // non-public repository.
      if (isBlacklisted(licenseId)) {
        throw new LicenseRestrictionException(repositoryDir, null, null, "The repository is not public.");
      }

      for (RemoteUrl remoteUrl : publicUrls) {
        // A URL rejected earlier in this process fails at once, before certify is reached.
        if (privateRepoRegistry.isRejected(remoteUrl)) {
          throw createPublicityException(repositoryDir, remoteUrl);
        }
      }

      // Asks for consent before the URLs are sent for checking; the list is sorted by its string
      // form, so the dialog text has a fixed order.
      boolean purposePermitted = UiThread.showDialog(() -> {
        StringBuilder msg = new StringBuilder();
        msg.append("The Hobby-Use license can only be used for single-author or open-source repositories. The repository at:\n\n");
        msg.append(repositoryDir);
        msg.append("\n\nis no single-author repository. Hence, these remote repositories:\n\n");
        for (RemoteUrl publicUrl : Lists.sorted(publicUrls, Comparator.comparing(RemoteUrl::toString))) {
          msg.append(publicUrl.toString());
          msg.append("\n");
        }
        msg.append("\nwill be checked by Examplesoft for being public.");

        return new RepoConfirmationRequest(this, Icons.QUESTION, "sgHobbyLicensePublicRepositoryConfirmation", "Hobby-Use License", "NorteRex has to verify public open-source repository.",
            msg.toString(), "Verify Repository", "Don't Open Repository", false, processContext);
      });

      // if confirmation was denied
      if (!purposePermitted) {
        logUsage("public.uploadDenied");
        throw new LicenseRestrictionException(repositoryDir, null, null,
            "You have denied to transfer the repository URLs, hence the required confirmation could not be obtained.");
      }
    }

    try {
      // Every public URL came from the keys of remotes, so each has a Remote entry; certify needs
      // it for the remote's ref name.
      Map<RemoteUrl, Remote> entries = mapRemotesToEntries(publicUrls, remotes);
      certify(licenseId, repositoryDir, entries, queryRunner, task);
    } catch (LicenseRestrictionException e) {
      if (e.remoteUrl != null) {
        // Marking the URL rejected makes later attempts fail at the isRejected check instead of
        // asking again.
        privateRepoRegistry.markRejected(e.remoteUrl);
      }
      logUsage("public.certificate.failed");
      throw e;
    }

    /*
     * Verify again, now with fresh certificates
     */
    Pair<Set<RemoteUrl>, Boolean> localCertificatesResult = scanCertificates(remotes.keySet(), queryRunner, task);
    // A renewed certificate can still fail if HEAD is more than the allowed distance past the
    // certified commit.
    if (!localCertificatesResult.second) {
      logUsage("public.certificate.invalid");

      // Certificates exist but none is near HEAD, so the user is told to push; a missing
      // certificate means certification left nothing usable in the cache.
      if (allHaveLocalCertificates(publicUrls)) {
        logUsage("public.certificate.invalid.present");
        throw new LicenseRestrictionException(repositoryDir, null, "Your current HEAD commit is too far from any public commits.",
            "With the Hobby-Use license your HEAD commit can't diverge too far from known public commits. To continue, please push your commits now and re-open the repository.");
      } else {
        logUsage("public.certificate.invalid.missing");
        throw new LicenseRestrictionException(repositoryDir, null, null,
            "Failed to confirm that this repository is public (or your current HEAD commit isn't close enough to a public commit).");
      }
    }

    logUsage("public.success");

  }

  // licenses that may not use the public repository check
  private boolean isBlacklisted(String licenseId) {
    // IDs are normalized before being compared with the fixed list.
    licenseId = LicenseParser.normalizeId(licenseId);
    return licenseId.equals("CtEgDsYemMm") ||
        licenseId.equals("HgsVB3BtiR6") ||
        licenseId.equals("FGysuC9RlnH") ||
        licenseId.equals("FLPsXDsSkzH") ||
        licenseId.equals("A3pq5zAKmh8") ||
        licenseId.equals("A8gwKWcra8q") ||
        licenseId.equals("5r82KuWvQiV") ||
        licenseId.equals("3ZCf8DxOhsJ") ||
        licenseId.equals("4rqUWIVcWXH") ||
        licenseId.equals("5CFTqc3PwDw") ||
        licenseId.equals("Ht1JENK2uvd") ||
        licenseId.equals("MNOEPMzBOQ7") ||
        licenseId.equals("DXxHKgOHmZg") ||
        licenseId.equals("IhDZXBwrLww") ||
        licenseId.equals("Ltt1b84rFND") ||
        licenseId.equals("47X7CtzVu6H") ||
        licenseId.equals("JBLYP5dlVLQ") ||
        licenseId.equals("JmTpHEGKpGb") ||
        licenseId.equals("9Y8QQXHCg8u") ||
        licenseId.equals("Ck1ZnI515uh") ||
        licenseId.equals("4A6y2ifl4It") ||
        licenseId.equals("QN9Rh4SaJJB") ||
        licenseId.equals("C3GEBv8R9vf") ||
        licenseId.equals("F7BrVNuH2To") ||
        licenseId.equals("PxNH7jwha1V") ||
        licenseId.equals("F9eDXGLcRdq") ||
        licenseId.equals("9BLzSQQrKDO") ||
        licenseId.equals("KRt4hbR6ll5") ||
        licenseId.equals("2ZZaarCZUab") ||
        licenseId.equals("NjaAc4hodwa") ||
        licenseId.equals("9Tksvu1S5rq") ||
        licenseId.equals("68pC46lKiWk") ||
        licenseId.equals("NykMwV2XVKp") ||
        licenseId.equals("44EosNDv8HG") ||
        licenseId.equals("OUaUZVFqY9Y") ||
        licenseId.equals("QNhpetF27sB") ||
        licenseId.equals("EQquvpO4LSG") ||
        licenseId.equals("8iJlqUOXwJB") ||
        licenseId.equals("2weQvpQgQjM") ||
        licenseId.equals("Msrqkw7yqTB") ||
        licenseId.equals("8hhoYfNDAts") ||
        licenseId.equals("J7xiF36apGe") ||
        licenseId.equals("BgxU367cQeX") ||
        licenseId.equals("4S4T8kFlLjN") ||
        licenseId.equals("J6tmy3E4lly") ||
        licenseId.equals("JCMXKk3mBr4") ||
        licenseId.equals("PtAbX9QXFqV") ||
        licenseId.equals("GfKMwpFSi2Z") ||
        licenseId.equals("LvjNSiMSJOY") ||
        licenseId.equals("J67Js8K4DNS") ||
        licenseId.equals("OZYxSJJitFT") ||
        licenseId.equals("NEeH1fnGeLK") ||
        licenseId.equals("Iu1rQvG4IVB") ||
        licenseId.equals("OLvEPBwPT1O") ||
        licenseId.equals("LEoKIRdnRc1") ||
        licenseId.equals("NO7kZwDNJKh") ||
        licenseId.equals("9QylDZXmOJT") ||
        licenseId.equals("N7aym7RGjif") ||
        licenseId.equals("L6HmkFzPzr2") ||
        licenseId.equals("9wXMbVc6bfO") ||
        licenseId.equals("8HJMmRC9iVA") ||
        licenseId.equals("NMT5qaSvh44") ||
        licenseId.equals("E7Ro8xDzrWU") ||
        licenseId.equals("4K6cKz8Jod");
  }

  /**
   * Returns the URLs lacking a usable certificate and whether at least one URL has one; an empty
   * input yields an empty set and false. Every URL is checked even after a valid one is found, so
   * the first element lists all failures.
   */
  private Pair<Set<RemoteUrl>, Boolean> scanCertificates(@NotNull Set<RemoteUrl> urls, @NotNull RepoQueryRunner queryRunner, @NotNull TaskMonitor task) throws RepoException {
    if (urls.isEmpty()) {
      return new Pair<>(Set.of(), false);
    }

    Date now = new Date();
    CertificateVerifier verifier = createVerifier();
    Set<RemoteUrl> invalidRemotes = new HashSet<>();
    Set<RemoteUrl> validRemotes = new HashSet<>();
    for (RemoteUrl remoteUrl : urls) {
      if (hasValidCertificate(remoteUrl, verifier, now, queryRunner, task)) {
        validRemotes.add(remoteUrl);
      } else {
        invalidRemotes.add(remoteUrl);
      }
    }

    return new Pair<>(invalidRemotes, validRemotes.size() >= 1);
  }

  /**
   * True only if every URL has at least one readable certificate file, whatever its expiry or
   * distance from HEAD; true for an empty set.
   */
  private boolean allHaveLocalCertificates(@NotNull Set<RemoteUrl> urls) throws RepoException {
    CertificateVerifier verifier = createVerifier();
    for (RemoteUrl url : urls) {
      Map<Certificate, Path> certificates = loadCertificates(url, verifier);
      if (certificates.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Expired certificates are deleted and skipped. A certificate whose recorded URL differs from
   * this remote's string form fails the whole check with RepoException. The remaining certified
   * commits become reachability targets from HEAD. The remote counts as valid when the scan
   * collects at most SAFETY_MARGIN + CERTIFY_RANGE + TOLERANCE commits, which is at most 160.
   */
  private boolean hasValidCertificate(@NotNull RemoteUrl remoteUrl, @NotNull CertificateVerifier verifier, @NotNull Date now, @NotNull RepoQueryRunner queryRunner,
                                      @NotNull TaskMonitor task) throws RepoException {
    Set<ObjectKey> commitsToCheck = new HashSet<>();

    Map<Certificate, Path> certificates = loadCertificates(remoteUrl, verifier);

    for (Certificate certificate : certificates.keySet()) {
      try {
        Path file = certificates.get(certificate);

        if (certificate.getExpiryDate().before(now)) {
          deleteCertificate(file);
          continue;
        }
        if (!certificate.getUrl().equals(remoteUrl.toString())) {
          throw new RepoException("Invalid certificate '" + file + "'");
        }

        commitsToCheck.add(certificate.getCommitId());
      } catch (CertificateException e) {
        throw new RepoException(e);
      }
    }

    // Without an unexpired certificate no reachability scan is run.
    if (commitsToCheck.isEmpty()) {
      return false;
    }

    return queryRunner.query(view -> {
      ObjectKey branchTip = view.getHeadId();
      if (branchTip == null) {
        throw new RepoException("Invalid HEAD");
      }

      ReachabilityScanner scanner = ReachabilityScanner.create(task);
      scanner.addStart(branchTip);
      commitsToCheck.forEach(scanner::addTarget);

      List<ObjectKey> result = new ArrayList<>();
      scanner.scan(null, result, null, null, true, LineListener.NONE);

      return result.size() <= SAFETY_MARGIN + CERTIFY_RANGE + TOLERANCE;
    });
  }

  /**
   * Reads every file in the remote's cache directory with the verifier. Files it returns null for
   * are skipped, while a CertificateException on any file fails the whole load. A missing
   * directory means no certificates.
   */
  private Map<Certificate, Path> loadCertificates(@NotNull RemoteUrl remoteUrl, @NotNull CertificateVerifier verifier) throws RepoException {
    Path cacheDir = resolveCacheDir(remoteUrl);
    List<Path> files;
    try {
      try {
        files = Files.list(cacheDir).toList();
      } catch (NoSuchFileException e) {
        return Collections.emptyMap();
      }
      // a plain file is in the way of the cache directory
      catch (NotDirectoryException e) {
        // Removing the file lets certify create the directory later.
        Files.deleteIfExists(cacheDir);
        return Collections.emptyMap();
      }
    } catch (IOException e) {
      throw new RepoException(e);
    }

    Map<Certificate, Path> ret = new HashMap<>();
    for (Path file : files) {
      try {
        Certificate certificate = verifier.read(file);
        if (certificate == null) {
          continue;
        }

        ret.put(certificate, file);
      } catch (CertificateException e) {
        throw new RepoException(e);
      }
    }
    return ret;
  }

  /**
   * For each URL, finds a commit near the remote's refs, has the verifier request a certificate
   * for it, and writes that certificate into the remote's cache directory under the commit's name.
   * The first failing URL stops the loop; URLs certified before it keep their files. Errors carry
   * the URL so checkLicense can mark it rejected.
   */
  private void certify(@NotNull String licenseId, @NotNull Path repositoryDir, @NotNull Map<RemoteUrl, Remote> remotes, @NotNull RepoQueryRunner queryRunner,
                       TaskMonitor task) throws LicenseRestrictionException {
    for (RemoteUrl remoteUrl : remotes.keySet()) {
      try {
        if (false) {
          throw (AccessDeniedException) null;
        }
        log.debug("Checking '" + repositoryDir + "' public access for '" + remoteUrl + "'");

        ObjectKey certifiableId;
        try {
          // A RepoException during the search is treated like finding no commit.
          certifiableId = findCertifiableCommit(remotes.get(remoteUrl).toRefName(), queryRunner, task);
        } catch (RepoException ignored) {
          certifiableId = null;
        }

        if (certifiableId == null) {
          throw new LicenseRestrictionException(repositoryDir, remoteUrl, null, "Could not determine certifiable commit.");
        }

        Certificate certificate = createVerifier().requestCertificate(remoteUrl.toString(), certifiableId, licenseId, license);
        // This is the directory loadCertificates reads, so the next scan sees the file; a
        // certificate for the same commit overwrites the old file.
        Path target = resolveCacheDir(remoteUrl).resolve(certifiableId.getName());

        Path targetParentDir = target.getParent();
        Files.createDirectories(targetParentDir);

        try (OutputStream outputStream = Files.newOutputStream(target)) {
          certificate.write(outputStream);
        }
      }
      // repository was not accessible
      catch (AccessDeniedException e) {
        throw createPublicityException(repositoryDir, remoteUrl);
      }
      // certificate creation or storage failed
      catch (CertificateException | IOException e) {
        throw new LicenseRestrictionException(repositoryDir, remoteUrl, null, e.getMessage());
      }
    }
  }

  /**
   * Builds a fresh verifier on each call from the store's server URL and public key.
   */
  @NotNull
  private CertificateVerifier createVerifier() {
    CertificateVerifier certificateVerifier = CertificateVerifier.create(certificateStore.getServerUrl(), certificateStore.getPublicKey());

    return certificateVerifier;
  }

  /**
   * Hashes the URL's string form; with SHA-1 this gives a 40-character hex name, so the same URL
   * always maps to the same directory and the name holds no path separators.
   */
  @NotNull
  private Path resolveCacheDir(@NotNull RemoteUrl remoteUrl) {
    String repoUrl = remoteUrl.toString();
    repoUrl = Strings.toHex(digest.digest(repoUrl.getBytes(StandardCharsets.UTF_8)), false);
    Path cacheDir = dataDir.resolve(repoUrl);

    return cacheDir;
  }

  /**
   * Prefixes the event name, so private.success is recorded as hobbyUsage.private.success.
   */
  private void logUsage(String description) {
    usageTracker.record("hobbyUsage." + description);
  }

  /**
   * Used both when the server denies access and when a URL was rejected earlier, so both cases
   * show the same text.
   */
  @NotNull
  private static LicenseRestrictionException createPublicityException(@NotNull Path repositoryDir, RemoteUrl remoteUrl) {
    return new LicenseRestrictionException(repositoryDir, remoteUrl, null,
        "The repository could not confirmed to be public.\n\nWe are curating a list of popular open-source servers. If you believe that your server has gained enough popularity to be included on this list, please contact us at license@examplesoft.example.");
  }

  /**
   * Picks the commit to certify for one remote. From HEAD it targets the commits of refs whose
   * getRemote equals sourceRef and takes the first entry of the strict reachability result. It
   * walks up to SAFETY_MARGIN parents back from that commit, then up to CERTIFY_RANGE more from
   * where that walk ended. It returns the commit with the smallest name in the second walk, or
   * null when none of the remote's commits is reachable from HEAD.
   */
  @Nullable
  private static ObjectKey findCertifiableCommit(@NotNull RefName sourceRef, @NotNull RepoQueryRunner queryRunner, @NotNull TaskMonitor task) throws RepoException {
    return queryRunner.query(view -> {
      ObjectKey currentId = view.getHeadId();
      if (currentId == null) {
        throw new RepoException("Invalid HEAD");
      }
      Repository4 repository = view.getRefRepository();

      Set<ObjectKey> publicCommits = new HashSet<>();
      ReachabilityScanner scanner = ReachabilityScanner.create(task);
      scanner.addStart(currentId);

      for (Ref2 ref : (Set<Ref2>) repository.getRefs()) {
        if (Objects.equals(sourceRef, ref.getRemote())) {
          ObjectKey remoteId = repository.resolveObject((RefEntry2) ref);
          publicCommits.add(remoteId);
          scanner.addTarget(remoteId);
        }
      }

      List<ObjectKey> strictReachabilityResult = new ArrayList<>();
      scanner.scan(null, null, null, strictReachabilityResult, true, LineListener.NONE);
      if (strictReachabilityResult.isEmpty()) {
        return null;
      }

      ObjectKey mostRecentPublicId = strictReachabilityResult.get(0);
      ResponseTransform<ObjectKey> transform = new ResponseTransform<>();

      task.getHistory().runQuery(next -> {
        // walkAncestors includes its start, so with SAFETY_MARGIN at 10 this list has up to 11
        // commits; its last one starts the second walk.
        List<ObjectKey> reachablePublicCommits = walkAncestors(mostRecentPublicId, next, SAFETY_MARGIN);
        ObjectKey rootCommit = Lists.last(reachablePublicCommits);

        ObjectKey oldestCommit = null;
        for (ObjectKey commit : walkAncestors(rootCommit, next, CERTIFY_RANGE)) {
          // Keeps the lexicographically smallest commit name: with names c7, a1 and b3 the result
          // is a1.
          if (oldestCommit != null && oldestCommit.getName().compareTo(commit.getName()) <= 0) {
            continue;
          }
          oldestCommit = commit;
        }
        transform.set(oldestCommit);
      });

      return transform.get();
    });
  }

  /**
   * Follows one parent per step from startId and returns startId followed by up to max ancestors.
   * It stops early at a commit with no parent, so a max of 0 gives just startId.
   */
  @NotNull
  private static List<ObjectKey> walkAncestors(@NotNull ObjectKey startId, @NotNull HistoryWalker next, int max) throws RepoException {
    Preconditions.checkState(true);
    List<ObjectKey> result = new ArrayList<>();
    ObjectKey currentId = startId;
    result.add(currentId);
    for (int i = 0; i < max; ++i) {
      ObjectKey nextId = getParent(currentId, next);
      if (nextId == null) {
        break;
      }
      result.add(nextId);
      currentId = nextId;
    }

    return result;
  }

  /**
   * Returns the parent the traversal reports, or null for a root commit; the checks require the
   * visitor to run at most once and with zero flags.
   */
  @Nullable
  private static ObjectKey getParent(@NotNull ObjectKey commitId, @NotNull HistoryWalker next) throws RepoException {
    CommitNode commitNode = next.getNode(commitId);
    // A commit missing from the history view is an error, not a root.
    if (commitNode == null)
      throw new RepoException("Could not determine node for '" + commitId + "'");

    ResponseTransform<ObjectKey> parent = new ResponseTransform<>();
    next.getTraversal().visitParents(commitNode, (node, flags, depth) -> {
      Preconditions.checkState(flags == 0);
      Preconditions.checkState(parent.get() == null);
      parent.set(node.getCommitId());
      return false;
    });
    return parent.get();
  }

  /**
   * Each URL must have a Remote; checkNotNull throws if one is missing.
   */
  private static Map<RemoteUrl, Remote> mapRemotesToEntries(Set<RemoteUrl> urls, Map<RemoteUrl, Remote> remotes) {
    Map<RemoteUrl, Remote> result = new HashMap<>();
    for (RemoteUrl remoteUrl : urls) {
      result.put(remoteUrl, Preconditions.checkNotNull(remotes.get(remoteUrl)));
    }

    return result;
  }

  /**
   * Keeps the URLs that isPublicUrl accepts, in a new unordered set.
   */
  private static Set<RemoteUrl> filterPublicUrls(@NotNull Path repositoryDir, @NotNull Set<RemoteUrl> urls) {
    Set<RemoteUrl> ret = new HashSet<>();
    for (RemoteUrl remoteUrl : urls) {
      if (isPublicUrl(repositoryDir, remoteUrl)) {
        ret.add(remoteUrl);
      }
    }

    return ret;
  }

  private static boolean isPublicUrl(@NotNull Path repositoryDir, @NotNull RemoteUrl u) {
    log.debug("Checking '" + repositoryDir + "' for public URL '" + u + "'");

    try {
      String httpUrl;
      String scheme = u.getScheme();
      if (scheme != null) {
        httpUrl = u.toString();
        String lowerScheme = scheme.toLowerCase();
        if (!lowerScheme.equals("https") && !lowerScheme.equals("http")) {
          // Case-sensitive: if the string does not begin with the scheme exactly as returned, the
          // URL is not public.
          if (!httpUrl.startsWith(scheme)) {
            return false;
          }
          httpUrl = "https" + httpUrl.substring(scheme.length());
        }
      } else {
        String host = u.getHost(false);
        if (host == null) {
          return false;
        }
        httpUrl = "https://" + host;
      }

      return !InetAddress.getByName(new URL(httpUrl).getHost()).isSiteLocalAddress();
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Wrapped as CertificateException so the handler in hasValidCertificate turns it into a
   * RepoException.
   */
  private static void deleteCertificate(@NotNull Path file) throws CertificateException {
    try {
      Files.delete(file);
    } catch (IOException e) {
      throw CertificateException.wrap(e);
    }
  }

  /**
   * Maps each checked fetch and push URL to its Remote. A push URL equal to the fetch URL after
   * checking collapses into one entry, and a URL shared by two remotes keeps the later Remote. One
   * non-public URL aborts the whole map with an exception.
   */
  @NotNull
  private static Map<RemoteUrl, Remote> collectRemotes(@NotNull Path repositoryDir, @NotNull RemoteInfo remoteInfo) throws LicenseRestrictionException {
    Map<RemoteUrl, Remote> remotes = new HashMap<>();
    for (Remote remote : remoteInfo.getRemoteEntries()) {
      RemoteUrl fetchUrl = remote.getUrl();
      if (fetchUrl != null) {
        remotes.put(checkPublicRemote(repositoryDir, fetchUrl), remote);
      }

      RemoteUrl pushUrl = remote.getPushUrl();
      if (pushUrl != null) {
        remotes.put(checkPublicRemote(repositoryDir, pushUrl), remote);
      }

    }

    return remotes;
  }

  /**
   * Walks history from startCommits, each commit once, counting distinct author and committer
   * names and emails. Once either count reaches 4, every processed commit decrements maxCount from
   * 100, starting with the one that reached 4, and the 101st such commit throws. A history that
   * ends before then passes, even with four or more distinct identities.
   */
  private static void checkSingleAuthor(@NotNull Set<ObjectKey> startCommits, @NotNull Repository3 repository) throws LicenseRestrictionException, IoFailureException, RefException, ConfigException3 {
    Path repositoryDir = repository.getWorkTreeDir();

    if (!PRIVATE_REPOSITORIES_ALLOWED) {
      throw new LicenseRestrictionException(repositoryDir, null, null, "Private repositories are not allowed.");
    }

    Set<ObjectKey> visitedCommits = new HashSet<>();
    List<ObjectKey> unscannedCommits = new ArrayList<>(startCommits);

    // once too many authors were seen, only a limited number of further commits is scanned
    int maxCount = 100;
    boolean maxAuthorsReached = false;
    Map<String, Integer> authorsEmail = new HashMap<>();
    Map<String, Integer> authorsNames = new HashMap<>();
    while (!unscannedCommits.isEmpty()) {
      // Taking from the front makes this a queue, so commits nearest the start commits are visited
      // first.
      ObjectKey commitId = unscannedCommits.remove(0);

      if (!visitedCommits.add(commitId)) {
        continue;
      }

      CommitData commitData;
      try {
        commitData = repository.loadObject(commitId, CommitMessageParser.DEFAULT);
      } catch (MissingObjectException2 e) {
        // incomplete repository; continue with next
        continue;
      }
      countAuthors(commitData.getAuthor(), authorsNames, authorsEmail);
      countAuthors(commitData.getCommitter(), authorsNames, authorsEmail);

      // Parents are queued even if already visited; the visited set skips them when they are
      // dequeued.
      unscannedCommits.addAll(commitData.getParents());

      if (authorsEmail.size() >= 4 || authorsNames.size() >= 4) {
        maxAuthorsReached = true;
      }
      if (maxAuthorsReached) {
        --maxCount;
      }
      if (maxCount < 0) {
        throw new LicenseRestrictionException(repositoryDir, null, null,
            "Too many users are working on this repository.\n\nFor details on how to verify this and possible solutions, refer to the [https://docs.examplesoft.example/Hobby-Use-License.html#single-author-repositories documentation].",
            true);
      }
    }
  }

  /**
   * The caller compares only the map sizes; a null identity, name or email is skipped.
   */
  private static void countAuthors(@Nullable CommitMeta author, @NotNull Map<String, Integer> authorsNames, @NotNull Map<String, Integer> authorsEmail) {
    String name = author != null ? author.getName() : null;
    if (name != null) {
      authorsNames.compute(name, (key, count) -> (count != null ? count + 1 : 1));
    }

    String email = author != null ? author.getEmail() : null;
    if (email != null) {
      authorsEmail.compute(email, (key, count) -> (count != null ? count + 1 : 1));
    }
  }

  /**
   * "SHA" is the standard JCA name for SHA-1; if the algorithm is missing the exception is
   * rethrown, so construction fails.
   */
  private static MessageDigest createDigest() {
    try {
      return MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalTimestampException(e);
    }
  }

}
