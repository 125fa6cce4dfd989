/*
 * Converts between work-tree bytes and blob bytes. computeFileId reads through the attributes'
 * reader and turns CRLF into LF when text is TRUE, or in auto mode when the data is text and the
 * index blob has no CR. It then collapses ident keywords and hashes; computeId hashes the raw
 * content. convertStream goes the other way and adds CR before each bare LF, but only with
 * core.autocrlf TRUE and non-binary data. Every hash checks for cancellation first and can copy
 * the final bytes into captured.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the blob id a work-tree file gets when it is added, following core.autocrlf and the text and ident attributes.
 */
final class EolConverter {
  @NotNull
  private final Repository3 repository;
  @NotNull
  private final AutoCrlf autoCrlf;

  EolConverter(@NotNull Repository3 repository, @NotNull AutoCrlf autoCrlf) {
    this.repository = repository;
    this.autoCrlf = autoCrlf;
  }

  @NotNull
  AutoCrlf getAutoCrlf() {
    return autoCrlf;
  }

  @NotNull
  ObjectKey computeId(@NotNull ContentReader reader, @NotNull CancellationCheck2 cancellationCheck, @Nullable ByteArrayOutputStream captured)
    throws IOException, RepoException {
    return hash(reader.read(), cancellationCheck, captured);
  }

  /**
   * Like git add: CRLF becomes LF for text files, unless text=auto (or core.autocrlf without attribute) finds the file
   * binary or the index blob already holds a CR; ident collapses $Id$.
   */
  @NotNull
  ObjectKey computeFileId(@NotNull AttributeSet attributes, @Nullable ObjectKey indexId, @NotNull CancellationCheck2 cancellationCheck,
                          @Nullable Logger log, @Nullable ByteArrayOutputStream captured) throws IOException, RepoException {
    final ContentReader reader = attributes.createReader(log);
    if (reader == null) {
      throw new IOException("File is not readable");
    }
    byte[] data = reader.read();
    final Tristate text = attributes.getText();
    // Auto applies for text=auto, or with no text attribute when core.autocrlf is anything but
    // FALSE; any other text value converts nothing.
    final boolean auto = text == Tristate.AUTO || text == null && autoCrlf != AutoCrlf.FALSE;
    // For example, with text=auto, the data a\r\nb and an index blob without CR, the bytes hashed
    // are a\nb.
    if (text == Tristate.TRUE || auto && !Repository3.isBinaryData(data) && !hasCrInIndex(indexId)) {
      data = toLf(data);
    }
    if (attributes.getDeflateIdent()) {
      data = collapseIdent(data);
    }
    if (log != null) {
      log.info("text=" + text + ", autocrlf=" + autoCrlf + ", " + data.length + " bytes");
    }
    return hash(data, cancellationCheck, captured);
  }

  /**
   * Copies blob content as it is checked out: with core.autocrlf=true, LF becomes CRLF.
   */
  void convertStream(@NotNull InputStream in, long length, @NotNull CancellationCheck2 cancellationCheck, @NotNull OutputStream out)
    throws IOException {
    final byte[] data = in.readNBytes((int)length);
    if (autoCrlf != AutoCrlf.TRUE || Repository3.isBinaryData(data)) {
      out.write(data);
      return;
    }
    for (int i = 0; i < data.length; i++) {
      // An LF already preceded by CR is kept as it is, so a\r\nb\n becomes a\r\nb\r\n.
      if (data[i] == '\n' && (i == 0 || data[i - 1] != '\r')) {
        out.write('\r');
      }
      out.write(data[i]);
    }
  }

  @NotNull
  static byte[] toLf(@NotNull byte[] data) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    for (int i = 0; i < data.length; i++) {
      // Only a CR directly followed by LF is dropped; a lone CR or a final CR stays, so a\rb\r\n
      // becomes a\rb\n.
      if (data[i] != '\r' || i + 1 >= data.length || data[i + 1] != '\n') {
        out.write(data[i]);
      }
    }
    return out.toByteArray();
  }

  private boolean hasCrInIndex(@Nullable ObjectKey indexId) throws RepoException {
    if (indexId == null) {
      return false;
    }
    // Loads the whole index blob and scans it for any CR byte.
    final byte[] blob = (byte[])Repository3.requireObjectContent(repository, indexId, StreamTask::readAll);
    for (byte b : blob) {
      if (b == '\r') {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static byte[] collapseIdent(@NotNull byte[] data) {
    // ISO-8859-1 maps each byte to one char and back, so non-ASCII bytes pass the regex unchanged.
    final String text = new String(data, StandardCharsets.ISO_8859_1);
    // An expanded keyword such as $Id: abc $ becomes $Id$; a match ends at the next $ and cannot
    // cross a newline.
    return text.replaceAll("\\$Id:[^$\n]*\\$", "\\$Id\\$").getBytes(StandardCharsets.ISO_8859_1);
  }

  @NotNull
  private static ObjectKey hash(@NotNull byte[] data, @NotNull CancellationCheck2 cancellationCheck, @Nullable ByteArrayOutputStream captured)
    throws CancelException {
    if (cancellationCheck.isCancelled()) {
      throw new CancelException();
    }
    if (captured != null) {
      captured.writeBytes(data);
    }
    return ObjectData.computeId(ObjectKind.blob, data);
  }
}
