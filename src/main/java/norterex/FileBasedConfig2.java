/*
 * Wraps a chain of JGit FileBasedConfig layers, where each file has the next lower file as its
 * base config, and answers GitConfig2 queries and edits on that chain. The static factories build
 * the chain from the bottom up: Git/config under ALLUSERSPROFILE, then the system file, then the
 * XDG file and ~/.gitconfig, and for openRepo the repository's own config on top. openDefault,
 * openSystem and openRepo load every layer before returning. Reads through JGit see values merged
 * from all layers. Setters, save, getPath, isLoaded and isEquivalent act only on the top layer,
 * and names are matched case-insensitively.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link GitConfig2} on JGit's config files, used with "core.useJGit"; its layers are chained through JGit's base configs.
 */
final class FileBasedConfig2 implements GitConfig2 {
    /**
     * The top layer of the chain; its base configs are the lower layers.
     */
    private final FileBasedConfig config;

    FileBasedConfig2(@NotNull FileBasedConfig config) {
        this.config = config;
    }

    @NotNull
    static GitConfig2 open(@NotNull Path path, @NotNull ConfigScope2 scope) {
        // A single layer with no base config; nothing is read until load is called.
        return new FileBasedConfig2(new FileBasedConfig(path.toFile(), scope.getFileSystem()));
    }

    @NotNull
    static GitConfig2 openIncluded(@NotNull FileBasedConfig2 parent, @NotNull Path path, @NotNull ConfigScope2 scope) {
        // The parent's top layer becomes this layer's base, so lookups that miss in this file fall
        // through to the parent's chain.
        return new FileBasedConfig2(new FileBasedConfig(parent.config, path.toFile(), scope.getFileSystem()));
    }

    @Nullable
    static GitConfig2 openFor(@NotNull ConfigScope2 scope) {
        // Without ALLUSERSPROFILE in the environment this returns null, and reopen then builds the
        // system layer with no base.
        String allUsersDir = System.getenv("ALLUSERSPROFILE");
        return allUsersDir == null ? null : new FileBasedConfig2(new FileBasedConfig(Paths.get(allUsersDir).resolve("Git/config").toFile(), scope.getFileSystem()));
    }

    @Nullable
    static GitConfig2 reopen(@Nullable FileBasedConfig2 parent, @NotNull ConfigScope2 scope) {
        // Null when the scope has no system file, whatever the parent is.
        File systemConfig = scope.getSystemConfig();
        return systemConfig == null ? null : new FileBasedConfig2(new FileBasedConfig(parent != null ? parent.config : null, systemConfig, scope.getFileSystem()));
    }

    @NotNull
    static GitConfig2 copyFrom(@Nullable FileBasedConfig2 parent, @NotNull ConfigScope2 scope) {
        // Layers are stacked on base: first the XDG file if it is a regular file, then
        // ~/.gitconfig.
        FileBasedConfig base = parent != null ? parent.config : null;
        FileBasedConfig head = null;
        Path xdgPath = GitConfigFile.resolveXdgPath("config");
        if (Files.isRegularFile(xdgPath)) {
            head = new FileBasedConfig(base, xdgPath.toFile(), scope.getFileSystem());
            base = head;
        }
        File dotFile = new File(scope.getUserHome(), ".gitconfig");
        // ~/.gitconfig is added when it exists or when no XDG layer was made, so the result always
        // has a top layer to write to; for example, with neither file present, the top is a
        // ~/.gitconfig that does not exist yet.
        if (dotFile.isFile() || head == null) {
            head = new FileBasedConfig(base, dotFile, scope.getFileSystem());
        }
        return new FileBasedConfig2(head);
    }

    @NotNull
    static GitConfig2 openDefault(@NotNull ConfigScope2 scope) {
        // Read from the inside out: the ALLUSERSPROFILE layer, the system file on it, then XDG and
        // ~/.gitconfig. The casts hold because each factory returns a FileBasedConfig2 or null.
        return loaded(copyFrom((FileBasedConfig2) reopen((FileBasedConfig2) openFor(scope), scope), scope));
    }

    @NotNull
    static GitConfig2 openSystem(@NotNull ConfigScope2 scope) {
        // Only the XDG and ~/.gitconfig layers, with nothing below them.
        return loaded(copyFrom(null, scope));
    }

    @NotNull
    static GitConfig2 openRepo(@NotNull Path dir, @NotNull ConfigScope2 scope) {
        FileBasedConfig2 defaults = (FileBasedConfig2) copyFrom((FileBasedConfig2) reopen((FileBasedConfig2) openFor(scope), scope), scope);
        // The repository's config file sits on top, so it is the layer that setters and save
        // change, and load reaches down through every layer.
        return loaded(openIncluded(defaults, dir.resolve("config"), scope));
    }

    /**
     * Searches from the top layer down, so the file returned is the one whose value takes
     * precedence; null if no layer holds the name. config must be a FileBasedConfig2 or the cast
     * fails.
     */
    @Nullable
    static Path resolveFile(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull Config2 config) {
        for (Config cur = ((FileBasedConfig2) config).config; cur != null; cur = cur.getBaseConfig()) {
            // Non-recursive getNames sees only that layer's own names; layers that are plain
            // Configs are passed over.
            if (cur instanceof FileBasedConfig file && containsName(cur.getNames(section, subsection, false), name)) {
                return file.getFile().toPath();
            }
        }
        return null;
    }

    @Override
    public boolean hasSection(@NotNull String section) {
        // True if names exist with no subsection or under any subsection; both checks include the
        // base layers.
        return hasSubsection(section, null) || getSubsections(section).stream().anyMatch(subsection -> hasSubsection(section, subsection));
    }

    @Override
    @NotNull
    public Set<String> getSubsections(@NotNull String section) {
        return config.getSubsections(section);
    }

    @Override
    public boolean hasSubsection(@NotNull String section, @Nullable String subsection) {
        // The recursive getNames also counts names that are set only in base layers.
        return !config.getNames(section, subsection, true).isEmpty();
    }

    @Override
    public boolean hasValue(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        // Git treats variable names case-insensitively, so a name that differs only in case still
        // counts.
        return containsName(config.getNames(section, subsection, true), name);
    }

    @Override
    @Nullable
    public String getString(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return config.getString(section, subsection, name);
    }

    @Override
    @NotNull
    public String[] getStringList(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return config.getStringList(section, subsection, name);
    }

    @Override
    public boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue) {
        try {
            // JGit's IllegalArgumentException for a value it can't read as a boolean is rethrown
            // as ConfigException.
            return config.getBoolean(section, subsection, name, defaultValue);
        } catch (IllegalArgumentException e) {
            throw new ConfigException(e);
        }
    }

    @Override
    public void forEachEntry(@NotNull ConfigEntryVisitor visitor) {
        // Layers come base first, so the visitor sees each file's entries in rising precedence,
        // each tagged with that file's path.
        for (FileBasedConfig layer : layers()) {
            // A fresh Config with no base, filled from one layer's text, yields that layer's
            // entries alone rather than the merged view.
            Config own = new Config();
            try {
                own.fromText(layer.toText());
            } catch (ConfigInvalidException e) {
                throw new ConfigException(e);
            }
            Path path = layer.getFile().toPath();
            for (String section : own.getSections()) {
                // Entries without a subsection are visited before each subsection's entries.
                visitLayer(own, section, null, path, visitor);
                for (String subsection : own.getSubsections(section)) {
                    visitLayer(own, section, subsection, path, visitor);
                }
            }
        }
    }

    @Override
    @NotNull
    public Path getPath() {
        // The file of the top layer, the one that save writes.
        return config.getFile().toPath();
    }

    /**
     * This setter, like the others, changes only the top layer in memory; nothing reaches disk
     * until save.
     */
    @Override
    public void setBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean value) {
        config.setBoolean(section, subsection, name, value);
    }

    @Override
    public void setString(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull String value) {
        config.setString(section, subsection, name, value);
    }

    @Override
    public void unset(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        config.unset(section, subsection, name);
    }

    @Override
    public void removeSection(@NotNull String section, @Nullable String subsection) {
        config.unsetSection(section, subsection);
    }

    @Override
    public void setList(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull List<String> values) {
        config.setStringList(section, subsection, name, values);
    }

    @Override
    public void save() throws ConfigException2 {
        try {
            // Only the top layer's file is written, and an IOException is reported with that
            // file's path.
            config.save();
        } catch (IOException e) {
            throw ConfigException2.forLocation(getPath().toString(), null, e);
        }
    }

    @Override
    public void load() {
        try {
            // Each layer reloads from disk, base first; the first failure stops the remaining
            // layers and surfaces as ConfigException.
            for (FileBasedConfig layer : layers()) {
                layer.load();
            }
        } catch (IOException | ConfigInvalidException e) {
            throw new ConfigException(e);
        }
    }

    @Override
    public boolean isLoaded() {
        // Checks the top layer's file only; a change to a base file is not seen here.
        return !config.isOutdated();
    }

    @Override
    public boolean isEquivalent(@NotNull GitConfig2 other) {
        // Compares only the top layers' own text; other must be a FileBasedConfig2 or the cast
        // fails.
        return config.toText().equals(((FileBasedConfig2) other).config.toText());
    }

    /**
     * @return the config files of the chain, the base-most first
     */
    private List<FileBasedConfig> layers() {
        List<FileBasedConfig> layers = new ArrayList<>();
        for (Config cur = config; cur != null; cur = cur.getBaseConfig()) {
            if (cur instanceof FileBasedConfig file) {
                // Inserting at index 0 while walking from the top down reverses the walk; for
                // example, repo, user, system becomes system, user, repo.
                layers.add(0, file);
            }
        }
        return layers;
    }

    private static void visitLayer(Config own, String section, @Nullable String subsection, Path path, ConfigEntryVisitor visitor) {
        for (String name : own.getNames(section, subsection)) {
            // getStringList gives each value of a multi-valued name, so the visitor is called once
            // per value.
            for (String value : own.getStringList(section, subsection, name)) {
                visitor.process(section, subsection, name, value, path);
            }
        }
    }

    private static boolean containsName(Set<String> names, String name) {
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }

    private static GitConfig2 loaded(GitConfig2 config) {
        // Fills every layer from disk before the config is handed out.
        config.load();
        return config;
    }
}
