/*
 * Reads a response of Key: value lines that may end with a Signature line. When verify is set, it
 * checks that signature over the bytes before it against the RSA public key given by modulus and
 * exponent. It then parses the lines before the signature, JSON-parsing the Data and Errors values
 * and storing other keys as text.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads a signed response: lines {@code Key: value}, closed by a line {@code Signature: <base64>} holding an RSA
 * (PKCS #1 v1.5, SHA-256) signature of all bytes before that line.
 */
public final class SignedResponseReader {

    static final String SIGNATURE = "Signature: ";
    /**
     * Fixed bytes that go before the digest in the expected padded block; parsed once when the
     * class loads.
     */
    private static final byte[] SHA256_PREFIX = HexFormat.of().parseHex("3031300d060960864801650304020105000420");

    @NotNull
    private final BigInteger modulus;
    @NotNull
    private final BigInteger exponent;
    /**
     * With verify false, neither an absent nor a bad signature is refused, and any signature line
     * is still cut off before parsing.
     */
    private final boolean verify;

    public SignedResponseReader(@NotNull BigInteger modulus, @NotNull BigInteger exponent, boolean verify) {
        this.modulus = modulus;
        this.exponent = exponent;
        this.verify = verify;
    }

    @NotNull
    public ResponseData read(@NotNull InputStream in) throws ResponseException, CertificateException {
        final byte[] bytes;
        try {
            bytes = in.readAllBytes();
        } catch (final IOException e) {
            throw new ResponseException(e);
        }

        final String text = new String(bytes, StandardCharsets.UTF_8);
        // The last occurrence is taken, so a "Signature: " earlier in the text does not count as
        // the signature line.
        final int index = text.lastIndexOf(SIGNATURE);
        // Counts as signed only when the marker starts a line; for "A: b\nSignature: x" the index
        // is 5, the character before it is '\n', and the signed text is "A: b\n".
        final boolean signed = index == 0 || index > 0 && text.charAt(index - 1) == '\n';
        final int end = signed ? index : text.length();
        // Short-circuiting means substring(index + ...) is only evaluated when signed, so a -1
        // index is never used.
        if (verify && (!signed || !isSignatureValid(text.substring(0, end).getBytes(StandardCharsets.UTF_8),
                                                    text.substring(index + SIGNATURE.length()).trim()))) {
            // S01 means no signature line was found, and S02 means the signature did not verify.
            throw CertificateException.withCode(signed ? "S02" : "S01");
        }

        final ResponseData data = new ResponseData();
        // Only the text before the signature line is parsed, and both \n and \r\n are taken as
        // line ends.
        for (final String line : text.substring(0, end).split("\r?\n")) {
            if (line.isBlank()) {
                continue;
            }
            final int colon = line.indexOf(": ");
            // A line without ": ", or one starting with it, leaves the key empty and makes the
            // whole response invalid.
            if (colon <= 0) {
                throw new ResponseException();
            }
            final String key = line.substring(0, colon);
            // The value keeps everything after the first ": ", including any further ": ".
            final String value = line.substring(colon + 2);
            if (key.equals("Data")) {
                data.setData(parseJson(value));
            } else if (key.equals("Errors")) {
                data.setErrors(parseJson(value));
            } else {
                data.put(key, value);
            }
        }
        return data;
    }

    private boolean isSignatureValid(byte[] signed, String signature) {
        final byte[] signatureBytes;
        try {
            // A signature that is not valid Base64 is reported as invalid, not as an exception.
            signatureBytes = Base64.getDecoder().decode(signature);
        } catch (final IllegalArgumentException e) {
            return false;
        }

        // Read as a positive number, and it must lie between 1 and modulus - 1 to be a valid RSA
        // signature value.
        final BigInteger s = new BigInteger(1, signatureBytes);
        if (s.signum() == 0 || s.compareTo(modulus) >= 0) {
            return false;
        }

        // The block has the modulus size in bytes; for a 2048-bit modulus that is (2048 + 7) / 8 =
        // 256.
        final int length = (modulus.bitLength() + 7) / 8;
        final byte[] expected = new byte[length];
        final byte[] digest = sha256(signed);
        final int tail = SHA256_PREFIX.length + digest.length;
        // Layout: byte 0 stays 0, byte 1 is 1, then 0xff bytes, then a 0 byte left at length -
        // tail - 1, then the prefix, then the digest in the last bytes.
        expected[1] = 1;
        Arrays.fill(expected, 2, length - tail - 1, (byte) 0xff);
        System.arraycopy(SHA256_PREFIX, 0, expected, length - tail, SHA256_PREFIX.length);
        System.arraycopy(digest, 0, expected, length - digest.length, digest.length);

        // The public key operation must give back exactly this block; as numbers, the leading 0
        // byte does not matter.
        return s.modPow(exponent, modulus).equals(new BigInteger(1, expected));
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256, so this only happens if the runtime is broken.
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode parseJson(String text) throws ResponseException {
        try {
            // The whole value must be one JSON text; a syntax error is raised as
            // ResponseException.
            return new JsonNode(new JSONParser().parse(text));
        } catch (final ParseException e) {
            throw new ResponseException(e);
        }
    }
}
