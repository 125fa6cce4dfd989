/*
 * Builds an AttributeSet for one work-tree file and asks the loader for its text, filter and ident
 * values on first use only. The returned ConfigData's first, second and third slots are read as
 * the text setting, the filter name and the ident flag. createReader checks readability up front.
 * Its reader reads the whole file and, when a filter is named, passes the bytes through the
 * EntryFilter's clean step.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Attributes of a work-tree file, read on first use.
 */
final class AttributeSets {

  private AttributeSets() {
  }

  @NotNull
  static AttributeSet create(@NotNull FilePathSpec path, @NotNull Path file, @NotNull AttributeLoader loader, @NotNull EntryFilter filter) {
    return new AttributeSet() {
      private ConfigData values;

      private ConfigData values() {
        // After the first successful load, later calls reuse the cached values.
        if (values == null) {
          try {
            values = loader.getTextAndFilterAndIdent(path);
          }
          catch (IOException e) {
            // The interface methods declare no checked exceptions, so a load failure is wrapped
            // unchecked.
            throw new UncheckedIOException(e);
          }
        }
        return values;
      }

      @Nullable
      @Override
      public Tristate getText() {
        return (Tristate)values().first;
      }

      @Override
      public boolean getDeflateIdent() {
        return (Boolean)values().third;
      }

      @Nullable
      @Override
      public ContentReader createReader(@Nullable Logger log) {
        if (!Files.isReadable(file)) {
          if (log != null) {
            log.info(path + ": not readable");
          }
          return null;
        }
        final String filterName = (String)values().second;
        // The file is read when the returned reader runs, not when it is created.
        return () -> {
          final byte[] content = Files.readAllBytes(file);
          return filterName != null ? filter.clean(filterName, path, content) : content;
        };
      }
    };
  }
}
