package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps commit metadata to replacement values read from a text source.
 * <p>
 * Each line consists of entries of the form <code>text &lt;name&gt;</code>, where the text is optional and
 * everything after <code>#</code> is ignored. The first entry of a line is the replacement; each following entry is
 * mapped to it, either by its name alone or, if it has a text, by text and name. Lookups that find nothing fall back
 * to a parent instance.
 * </p>
 */
public class RenameMapping implements PathMapper {

  private final Map exactMap;
  private final Map pairMap;
  private final Set pairedNames;
  @Nullable
  private final RenameMapping parent;

  /**
   * Create an instance from the given UTF-8 stream.
   *
   * @param stream The text to be parsed.
   * @param parent An instance this instance should fall back to if no entry matches.
   * @return The new instance.
   * @throws LookupException If reading the given stream caused an exception.
   */
  public static RenameMapping fromStream(@NotNull InputStream stream, @Nullable RenameMapping parent) throws LookupException {
    try {
      return parse(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)), parent);
    } catch (IOException e) {
      throw new LookupException(e);
    }
  }

  /**
   * Create an instance from the given path.
   *
   * @param path   Reference to a readable text file.
   * @param parent An instance this instance should fall back to if no entry matches.
   * @return The new instance.
   * @throws LookupException If reading the given path caused an exception.
   */
  public static RenameMapping fromPath(@NotNull Path path, @Nullable RenameMapping parent) throws LookupException {
    try {
      try (BufferedReader reader = Files.newBufferedReader(path)) {
        return parse(reader, parent);
      }
    } catch (IOException | InvalidPathException e) {
      throw new LookupException(e);
    }
  }

  /**
   * Create an instance from the given arguments.
   *
   * @param branchMap A map from a name to a mapping item.
   * @param pairMap A pair of text and name mapped to a mapping item.
   * @param pairedNames The names that appear in pairs. Pair lookups are only done for these names.
   * @param parent An instance this instance should fall back to if no entry matches.
   */
  private RenameMapping(@NotNull Map branchMap, @NotNull Map pairMap, @NotNull Set pairedNames, @Nullable RenameMapping parent) {
    this.exactMap = branchMap;
    this.pairMap = pairMap;
    this.pairedNames = pairedNames;
    this.parent = parent;
  }

  /**
   * Map the given object; it is returned unchanged if no entry matches.
   *
   * @param commitMeta The object to be mapped.
   */
  @Override
  @NotNull
  public CommitMeta map(@NotNull CommitMeta commitMeta) {
    CommitMeta result = findMapping(commitMeta);
    if (result == null) {
      result = commitMeta;
    }
    return result;
  }


  @Nullable
  CommitMeta findMapping(@NotNull CommitMeta commitMeta) {
    String toName = commitMeta.getEmail();
    if (toName == null) {
      return commitMeta;
    }
    return resolve(commitMeta, commitMeta.getName(), null, toName, toName.toLowerCase());
  }

  @Nullable
  private CommitMeta resolve(@NotNull CommitMeta newMeta, @Nullable String fromName, @Nullable String fromNameLower, @NotNull String toName, @NotNull String toNameLower) {
    RenameEntry result = null;
    if (fromName != null && pairedNames.contains(toNameLower)) {
      fromNameLower = fromNameLower == null ? fromName.toLowerCase() : fromNameLower;
      result = (RenameEntry)pairMap.get(new Pair(fromNameLower, toNameLower));
    }
    if (result == null) {
      result = (RenameEntry)exactMap.get(toNameLower);
    }
    if (result != null) {
      if (Objects.equals(result.fromName, fromName) && Objects.equals(result.toName, toName)) {
        return newMeta;
      }
      fromName = result.fromName != null ? result.fromName : fromName;
      return new CommitMeta(fromName, result.toName, newMeta.getTime(), newMeta.getZone());
    }
    if (parent != null) {

      newMeta = parent.resolve(newMeta, fromName, fromNameLower, toName, toNameLower);
      return newMeta;
    }
    return null;
  }

  private static RenameMapping parse(@NotNull BufferedReader reader, @Nullable RenameMapping parent) throws IOException {
    HashMap branch = new HashMap();
    HashMap pairs = new HashMap();
    Set branchPairs = new HashSet();
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      int commentPos = line.indexOf("#");
      if (commentPos >= 0) {
        line = line.substring(0, commentPos);
      }
      List entries = parseLine(line);
      if (entries == null || entries.isEmpty()) {
        continue;
      }
      // create the new rename entry
      Pair entry0 = (Pair)entries.get(0);
      String fromName = (String)entry0.second;
      String toName = (String)entry0.first;
      RenameEntry newEntry = new RenameEntry(fromName, toName);
      putEntry(Strings.toLowerCase(Strings.nullIfEmpty(newEntry.toName)), newEntry, branch);

      for (int i = 1; i < entries.size(); i++)
      {
        Pair entryI = (Pair)entries.get(i);

        String lhsPart = Strings.nullIfEmpty((String)entryI.second);
        String rhsPart = Strings.toLowerCase(Strings.nullIfEmpty((String)entryI.first));

        if (lhsPart == null) {
          putEntry(rhsPart, newEntry, branch);
        } else {
          putEntry(new Pair(lhsPart.toLowerCase(), rhsPart), newEntry, pairs);
          branchPairs.add(rhsPart);
        }
      }
    }
    return new RenameMapping(branch, pairs, branchPairs, parent);
  }

  private static void putEntry(Object key, RenameEntry entry, Map map) {
    RenameEntry oldEntry = (RenameEntry)map.get(key);
    if (oldEntry == null || oldEntry.fromName == null || entry.fromName != null) {

      map.put(key, entry);
    }
  }

  @Nullable
  private static List parseLine(@NotNull String line) {
    line = line.trim();
    List entries = new ArrayList();
    int pos = 0;
    while (pos < line.length()) {
      int openAnglePos = line.indexOf("<", pos);

      if (openAnglePos < 0)
      {
        return null;
      }

      int closeAnglePos = line.indexOf(">", openAnglePos);

      if (closeAnglePos < 0)
      {
        return null;
      }

      String oldName = openAnglePos > pos ? Strings.normalize(line.substring(pos, openAnglePos)) : null;
      String newName = line.substring(openAnglePos + 1, closeAnglePos);
      if (newName.contains(" ")) {
        return null;
      }
      entries.add(new Pair(newName, oldName));
      pos = closeAnglePos + 1;
    }
    return entries;
  }
}
