/*
 * Builds one lazily created instance that holds the machine id, any detection error and a list of
 * SHA-256 hashes. detect() reads the machine id for the operating system: it runs a system command
 * on Windows and macOS, or reads machine-id files elsewhere. It then hashes that id, and the user
 * name joined with the host name, into hex strings. getInstance() is synchronized, so concurrent
 * first calls share one detection. getLicenses() works apart from that state and lists the
 * configured directory on each call.
 */
package norterex;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What identifies this machine towards the licence servers.
 */
public final class Registry {

    private static final Logger log = LoggerFactory.getLogger("sc.license.registry");
    private static Registry instance;

    @NotNull
    public static synchronized Registry getInstance() {
        // Detection problems are stored in the instance rather than thrown, so later calls reuse
        // the first result, even a failed one.
        if (instance == null) {
            instance = detect();
        }
        return instance;
    }

    @Nullable
    private final String machineId;
    @Nullable
    private final String detectionError;
    @NotNull
    private final List<HardwareHash> hardwareHashes;

    private Registry(@Nullable String machineId, @Nullable String detectionError, @NotNull List<HardwareHash> hardwareHashes) {
        this.machineId = machineId;
        this.detectionError = detectionError;
        this.hardwareHashes = hardwareHashes;
    }

    @Nullable
    public String getMachineId() {
        return machineId;
    }

    @Nullable
    public String getDetectionError() {
        return detectionError;
    }

    @NotNull
    public List<HardwareHash> getHardwareHashes() {
        return hardwareHashes;
    }

    /**
     * @return the licence files in the directory configured by {@code licensing.licenseDirectory}.
     */
    @NotNull
    public List<Path> getLicenses() {
        // When the setting is absent, the null default leads to an empty list with no file access.
        final String directory = Config.getString("licensing.licenseDirectory", null);
        if (directory == null) {
            return List.of();
        }

        try {
            final List<Path> licenses = new ArrayList<>();
            for (Path file : StreamUtil.listDirectory(Path.of(directory))) {
                // Subdirectories and other entries that are not regular files are left out.
                if (Files.isRegularFile(file)) {
                    licenses.add(file);
                }
            }
            return licenses;
        } catch (IOException e) {
            log.warn("Failed to list licenses in " + directory + ": " + e.getMessage());
            return List.of();
        }
    }

    @NotNull
    private static Registry detect() {
        String machineId = null;
        String error = null;
        try {
            machineId = readMachineId();
            // A missing id with no exception still gets an error text, so callers can tell why the
            // id is absent.
            if (machineId == null) {
                error = "No machine ID found.";
            }
        } catch (IOException e) {
            error = e.getMessage();
        }

        final List<HardwareHash> hashes = new ArrayList<>();
        // The machine hash is added only when an id exists, while the user hash is always added,
        // so the list holds one or two entries.
        if (machineId != null) {
            hashes.add(new HardwareHash("machine", sha256(machineId)));
        }
        // If the host name can't be found it is empty, so the hash input is just the user name
        // followed by "@".
        hashes.add(new HardwareHash("user", sha256(System.getProperty("user.name") + "@" + hostName())));
        return new Registry(machineId, error, hashes);
    }

    @Nullable
    private static String readMachineId() throws IOException {
        // Lower-casing with the root locale keeps the checks independent of the default locale,
        // e.g. "Mac OS X" becomes "mac os x".
        final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return find(run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"), "MachineGuid\\s+REG_SZ\\s+(\\S+)");
        }
        if (os.contains("mac")) {
            return find(run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"), "\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");
        }
        // The two files are tried in order. A missing or blank file falls through to the next one,
        // and null is returned if neither gives text.
        for (String file : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            final Path path = Path.of(file);
            if (Files.isRegularFile(path)) {
                final String id = Files.readString(path).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            }
        }
        return null;
    }

    @NotNull
    private static String run(String... command) throws IOException {
        // Merging stderr into stdout leaves one stream to read fully, so the process can't stall
        // on a full error pipe. Error text also reaches the pattern search.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // The exit code is not checked; only the captured output is searched.
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return output;
    }

    @Nullable
    private static String find(@NotNull String text, @NotNull String regex) {
        final Matcher matcher = Pattern.compile(regex).matcher(text);
        // Returns the first capture group of the first match, or null when nothing matches.
        return matcher.find() ? matcher.group(1) : null;
    }

    @NotNull
    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "";
        }
    }

    @NotNull
    private static String sha256(@NotNull String text) {
        // Hashes the text's UTF-8 bytes and renders the digest as hex text.
        return Strings.toHex(SignedResponseReader.sha256(text.getBytes(StandardCharsets.UTF_8)), false);
    }
}
