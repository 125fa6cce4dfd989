/*
 * Holds a Git-Flow setup (develop and master branch names, five name prefixes, a remote name and
 * per-branch base overrides) and moves it to and from the "gitflow" section of the repository's
 * git config, or reads it from a ".gitflow" file at the repository path. The public readers first
 * pass isAllowedFor and isConfigured, then readConfig builds an instance and fills keys that are
 * not set from defaultConfig or from empty strings. All instance fields are final, and isDevelop,
 * isFeature, resolveBase and the other classifiers compare Ref2 names against them. The static
 * strictMode switch is shared by every caller and changes what isConfigured accepts.
 */
package norterex;

import com.syntevo.q.core.prop.PropertyDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitFlowConfig {
   /**
    * Read once, when the class is initialised, so later changes to the setting have no effect
    * until restart.
    */
   public static final boolean enabled = Config.getBoolean("svn.enableGitFlow", false);
   public static final GitFlowConfig defaultConfig;
   public static final GitFlowConfig masterOnlyConfig;
   public static final PropertyDefinition propDescriptor;
   private static final RefName defaultRemote;
   /**
    * Static and unsynchronised: one value applies to every repository and thread that calls
    * isConfigured.
    */
   private static boolean strictMode;
   private final String developName;
   private final String masterName;
   private final String featurePrefix;
   private final String releasePrefix;
   private final String hotfixPrefix;
   private final String supportPrefix;
   private final String versionTagPrefix;
   private final String remoteName;
   /**
    * Maps a branch Ref2 to its explicit base Ref2, taken from "gitflow.branch.<name>.base"
    * entries; create passes an empty map.
    */
   private final Map baseBranches;

   public static void setStrictMode(boolean strict) {
      strictMode = strict;
   }

   public static boolean isStrictMode() {
      return strictMode;
   }

   /**
    * Builds a config without base overrides; a null remoteName makes getRemote fall back to
    * "origin".
    */
   public static GitFlowConfig create(@NotNull String developName, @NotNull String masterName, @NotNull String featurePrefix, @NotNull String releasePrefix, @NotNull String hotfixPrefix, @NotNull String supportPrefix, @NotNull String versionTagPrefix, @Nullable String remoteName) {
      return new GitFlowConfig(developName, masterName, featurePrefix, releasePrefix, hotfixPrefix, supportPrefix, versionTagPrefix, remoteName, Collections.emptyMap());
   }

   /**
    * True only for remote refs whose remote equals config.getRemote(), which for a null remoteName
    * is "origin".
    */
   public static boolean matchesRemote(@NotNull Ref2 ref, @NotNull GitFlowConfig config) {
      return ref.isRemote(false) && Objects.equals(ref.getRemote(), config.getRemote());
   }

   /**
    * Returns null when Git-Flow is not allowed for this repository or isConfigured rejects its
    * config; otherwise the result of readConfig.
    */
   @Nullable
   public static GitFlowConfig readFromRepository(@NotNull Repository repository, @NotNull StoreOptions options) {
      if (!isAllowedFor(repository, options)) {
         return null;
      } else {
         GitConfig2 config = repository.getConfig();
         if (!isConfigured(config)) {
            return null;
         } else {
            return readConfig(config);
         }
      }
   }

   /**
    * Same lookup as readFromRepository, but a null result becomes a RepoException instead of being
    * returned.
    */
   @NotNull
   public static GitFlowConfig requireFromRepository(@NotNull Repository repository, @NotNull StoreOptions options) throws RepoException {
      GitFlowConfig config = readFromRepository(repository, options);
      if (config == null) {
         throw new RepoException("Git-Flow is not configured anymore.", "The Git-Flow configuration has been deactivated/removed from the config file.");
      } else {
         return config;
      }
   }

   /**
    * Reads ".gitflow" at the repository path, with the repository's global config passed to the
    * loader, and applies the same isAllowedFor and isConfigured checks; returns null if the path
    * is not a regular file.
    */
   @Nullable
   public static GitFlowConfig readFromFile(@NotNull Repository repository, @NotNull StoreOptions options) {
      if (!isAllowedFor(repository, options)) {
         return null;
      } else {
         Path path = repository.getPath().resolve(".gitflow");
         if (!Files.isRegularFile(path)) {
            return null;
         } else {
            GitConfig2 config = Repository3.loadConfigFromPath(path, repository.getGlobalConfig());
            // The loaded content is needed before isConfigured and readConfig query keys from it.
            config.load();
            if (!isConfigured(config)) {
               return null;
            } else {
               return readConfig(config);
            }
         }
      }
   }

   /**
    * Writes every branch name and prefix, then the remote, and persists everything with one save
    * at the end; a null field value unsets its key through writeSetting.
    */
   public static void writeToRepository(@NotNull GitFlowConfig flowConfig, @NotNull Repository repository, @NotNull StoreOptions options) throws RepoException {
      if (!isAllowedFor(repository, options)) {
         throw new RepoException("Can't use Git-Flow in combination with SVN repositories.");
      } else {
         GitConfig2 config = repository.getConfig();
         writeBranch("develop", flowConfig.developName, config);
         writeBranch("master", flowConfig.masterName, config);
         writePrefix("feature", flowConfig.featurePrefix, config);
         writePrefix("release", flowConfig.releasePrefix, config);
         writePrefix("hotfix", flowConfig.hotfixPrefix, config);
         writePrefix("support", flowConfig.supportPrefix, config);
         writePrefix("versiontag", flowConfig.versionTagPrefix, config);
         RefName remote = flowConfig.getRemote();
         // Example: remote "upstream" stores gitflow.origin=upstream, while "origin" removes the
         // key so the default stays implicit and readConfig restores it.
         if (!Objects.equals(remote.getRefName(), defaultRemote.getRefName())) {
            writeSetting(null, "origin", remote.getRefName(), config);
         } else {
            config.unset("gitflow", null, "origin");
         }

         config.save();
      }
   }

   /**
    * Removes gitflow.branch, each "branch.*" subsection, the prefix and path subsections and the
    * origin key, then drops the whole gitflow section if hasSubsection reports no null subsection,
    * and saves.
    */
   public static void resetToDefaults(@NotNull Repository repository, @NotNull StoreOptions options) throws RepoException {
      if (!isAllowedFor(repository, options)) {
         throw new RepoException("Can't use Git-Flow in combination with SVN repositories.");
      } else {
         GitConfig2 config = repository.getConfig();
         config.removeSection("gitflow", "branch");
         // The inner do-while skips subsections not starting with "branch."; once the iterator is
         // exhausted, the final removals run and the method returns.
         Iterator iterator = config.getSubsections("gitflow").iterator();

         while(true) {
            String section;
            do {
               if (!iterator.hasNext()) {
                  config.removeSection("gitflow", "prefix");
                  config.removeSection("gitflow", "path");
                  config.unset("gitflow", null, "origin");
                  if (!config.hasSubsection("gitflow", null)) {
                     config.removeSection("gitflow", null);
                  }

                  config.save();
                  return;
               }

               section = (String)iterator.next();
            } while(!section.startsWith("branch."));

            config.removeSection("gitflow", section);
         }
      }
   }

   /**
    * Removes the "gitflow.branch.<name>" subsection for this branch, which drops any base stored
    * there, and saves immediately.
    */
   public static void registerBranch(@NotNull Ref2 branch, @NotNull Repository repository) throws ConfigException2 {
      GitConfig2 config = repository.getConfig();
      config.removeSection("gitflow", "branch." + branch.getName());
      config.save();
   }

   /**
    * True when findRemoteOf finds a single remote that the develop and master entries agree on.
    */
   public static boolean isConfiguredIn(@NotNull GitFlowConfig config, @NotNull RemoteInfo remoteInfo) {
      return findRemoteOf(config, remoteInfo) != null;
   }

   /**
    * Tries the origin remote first, then each remote entry in iteration order, and returns the
    * first one for which tracking refs of both develop and master exist in the index.
    */
   @Nullable
   public static NamedRef2 findMatchingRemote(@NotNull RemoteInfo remoteInfo, @NotNull GitFlowConfig config, @NotNull ObjectIndex index) {
      Remote origin = remoteInfo.getOrigin();
      if (origin != null && config.matchesBranches(origin, index)) {
         return origin;
      } else {
         Iterator iterator = remoteInfo.getRemoteEntries().iterator();

         Remote remote;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            remote = (Remote)iterator.next();
         } while(!config.matchesBranches(remote, index));

         return remote;
      }
   }

   @Nullable
   public static String buildMasterWarning(@NotNull GraphLayout layout, String action) {
      Ref2 branch = layout.getCurrentBranch();
      GitFlowConfig config = layout.getGitFlowConfig();
      if (branch != null && config != null && config.isMaster(branch, false)) {
         return "Note that " + action + " directly to the GitFlow-master branch is not recommended. Instead, you should start a hotfix.";
      } else {
         return null;
      }
   }

   /**
    * An empty prefix never matches, so the "" prefixes of an incomplete config classify no ref.
    */
   public static boolean isPrefixedBy(@NotNull Ref2 ref, @NotNull String prefix) {
      if (prefix.length() == 0) {
         return false;
      } else {
         String name = ref.getName();
         int offset = 0;
         RefName remote = ref.getRemote();
         if (remote != null) {
            // Remote branch names start with "<remote>/", which is skipped before matching the prefix
            String remoteName = remote.getRefName();
            // Together these checks require the name to be "<remote>/" followed by at least one
            // character; e.g. "origin/feature/x" with remote "origin" gives offset 7.
            Preconditions.check(name.length() > remoteName.length() + 1);
            Preconditions.check(name.startsWith(remoteName));
            Preconditions.check(name.charAt(remoteName.length()) == '/');
            offset = remoteName.length() + 1;
         }

         // With offset 7, "origin/feature/x" matches prefix "feature/"; local refs are compared
         // from the first character.
         return name.startsWith(prefix, offset);
      }
   }

   /**
    * Returns the raw value, which can be null or empty; readDevelopBranch maps both to null.
    */
   @Nullable
   public static String readDevelopName(@NotNull Config2 config) {
      return config.getString("gitflow", "branch", "develop");
   }

   @Nullable
   public static Ref2 readDevelopBranch(@NotNull Config2 config) {
      String name = Strings.nullIfEmpty(readDevelopName(config));
      return name != null ? Ref2.of(name) : null;
   }

   /**
    * Stores the branch's short name, or unsets the key for null; nothing is saved here, so the
    * caller must call save.
    */
   public static void writeDevelopBranch(@Nullable Ref2 branch, @NotNull GitConfig2 config) {
      if (branch != null) {
         config.setString("gitflow", "branch", "develop", branch.getShortName());
      } else {
         config.unset("gitflow", "branch", "develop");
      }
   }

   @Nullable
   public static Ref2 readMasterBranch(@NotNull Config2 config) {
      String name = Strings.nullIfEmpty(config.getString("gitflow", "branch", "master"));
      return name != null ? Ref2.of(name) : null;
   }

   /**
    * An empty value always yields null; a value of exactly "/" yields null only when rejectSlash
    * is true.
    */
   @Nullable
   public static String readFeaturePrefix(@NotNull Config2 config, boolean rejectSlash) {
      String prefix = Strings.nullIfEmpty(config.getString("gitflow", "prefix", "feature"));
      if (prefix != null && (!rejectSlash || !"/".equals(prefix))) {
         return prefix;
      } else {
         return null;
      }
   }

   /**
    * Like writeDevelopBranch, this only changes the in-memory config and leaves saving to the
    * caller.
    */
   public static void writeFeaturePrefix(@Nullable String prefix, @NotNull GitConfig2 config) {
      if (prefix != null) {
         config.setString("gitflow", "prefix", "feature", prefix);
      } else {
         config.unset("gitflow", "prefix", "feature");
      }

   }

   /**
    * For each "branch.<name>" subsection that has a base key, maps Ref2.of(<name>) to
    * Ref2.of(base); e.g. "branch.feature/x" with base "develop" gives feature/x → develop.
    * Subsections without a base are skipped.
    */
   public static Map readBaseBranches(Config2 config) {
      HashMap bases = new HashMap();
      String prefix = "branch.";
      Iterator iterator = config.getSubsections("gitflow").iterator();

      while(true) {
         String section;
         do {
            if (!iterator.hasNext()) {
               return bases;
            }

            section = (String)iterator.next();
         } while(!section.startsWith("branch."));

         String base = config.getString("gitflow", section, "base");
         if (base != null) {
            bases.put(Ref2.of(section.substring("branch.".length())), Ref2.of(base));
         }
      }
   }

   /**
    * The map is stored as given; readConfig passes the HashMap from readBaseBranches.
    */
   private GitFlowConfig(String developName, String masterName, String featurePrefix, String releasePrefix, String hotfixPrefix, String supportPrefix, String versionTagPrefix, @Nullable String remoteName, @NotNull Map baseBranches) {
      this.developName = developName;
      this.masterName = masterName;
      this.featurePrefix = featurePrefix;
      this.releasePrefix = releasePrefix;
      this.hotfixPrefix = hotfixPrefix;
      this.supportPrefix = supportPrefix;
      this.versionTagPrefix = versionTagPrefix;
      this.remoteName = remoteName;
      this.baseBranches = baseBranches;
   }

   /**
    * Only master and the release, hotfix and support prefixes are checked, because readConfig
    * defaults them to "" while develop and feature fall back to defaultConfig values;
    * masterOnlyConfig is incomplete by this rule.
    */
   public boolean isIncomplete() {
      return this.masterName.length() == 0 || this.releasePrefix.length() == 0 || this.hotfixPrefix.length() == 0 || this.supportPrefix.length() == 0;
   }

   public Ref2 getDevelopBranch() {
      return Ref2.of(this.developName);
   }

   public String getDevelopName() {
      return this.developName;
   }

   public Ref2 getMasterBranch() {
      return Ref2.of(this.masterName);
   }

   public String getMasterName() {
      return this.masterName;
   }

   public String getFeaturePrefix() {
      return this.featurePrefix;
   }

   public String getReleasePrefix() {
      return this.releasePrefix;
   }

   public String getHotfixPrefix() {
      return this.hotfixPrefix;
   }

   public String getSupportPrefix() {
      return this.supportPrefix;
   }

   public String getVersionTagPrefix() {
      return this.versionTagPrefix;
   }

   /**
    * Compares the short name; with includeRemote false the ref must also be a branch.
    */
   public boolean isDevelop(Ref2 ref, boolean includeRemote) {
      return ref.getShortName().equals(this.developName) && (includeRemote || ref.isBranch());
   }

   /**
    * Also false for any incomplete config, so a config with an empty master name never reports a
    * master branch.
    */
   public boolean isMaster(Ref2 ref, boolean includeRemote) {
      return !this.isIncomplete() && ref.getShortName().equals(this.masterName) && (includeRemote || ref.isBranch());
   }

   public boolean isFeature(Ref2 ref) {
      return isPrefixedBy(ref, this.featurePrefix);
   }

   public boolean isHotfix(Ref2 ref) {
      return isPrefixedBy(ref, this.hotfixPrefix);
   }

   public boolean isRelease(Ref2 ref) {
      return isPrefixedBy(ref, this.releasePrefix);
   }

   public boolean isSupport(Ref2 ref) {
      return isPrefixedBy(ref, this.supportPrefix);
   }

   /**
    * Creates a new RefName on each call when a name is set; otherwise returns the shared "origin"
    * instance.
    */
   @NotNull
   public RefName getRemote() {
      return this.remoteName != null ? new RefName(this.remoteName) : defaultRemote;
   }

   /**
    * Uses the explicit base from baseBranches if present, otherwise develop for feature and
    * release refs and master for hotfix refs; support and other refs get null.
    */
   @Nullable
   public Ref2 resolveBase(@NotNull Ref2 ref, boolean skipDefaultBase) {
      Ref2 base = (Ref2)this.baseBranches.get(ref);
      if (base == null) {
         if (!this.isFeature(ref) && !this.isRelease(ref)) {
            if (this.isHotfix(ref)) {
               base = this.getMasterBranch();
            }
         } else {
            base = this.getDevelopBranch();
         }
      }

      // With skipDefaultBase, a base equal to the default for the ref's kind is dropped, so only
      // non-default bases remain: feature/x with base develop gives null, with base release/1.0
      // gives release/1.0.
      if (base != null && skipDefaultBase && (this.isFeature(ref) && Objects.equals(this.getDevelopBranch(), base) || this.isHotfix(ref) && Objects.equals(this.getMasterBranch(), base) || this.isRelease(ref) && Objects.equals(this.getDevelopBranch(), base))) {
         base = null;
      }

      return base;
   }

   /**
    * Collects all refs from the index and requires that the remote's tracking refs for both
    * develop and master occur among them.
    */
   private boolean matchesBranches(@NotNull Remote remote, @NotNull ObjectIndex index) {
      List refs = RefCollector.collect(index);
      boolean hasDevelop = false;
      boolean hasMaster = false;

      Ref2 ref;
      // The master test sits in the loop's update clause, so it runs after the develop test on
      // each ref.
      for(Iterator iterator = refs.iterator(); iterator.hasNext(); hasMaster |= ref.equals(Ref2.trackingRef(remote, Ref2.of(this.masterName)))) {
         ref = (Ref2)iterator.next();
         hasDevelop |= ref.equals(Ref2.trackingRef(remote, Ref2.of(this.developName)));
      }

      return hasDevelop && hasMaster;
   }

   // Git-Flow is not available for SVN repositories unless explicitly enabled
   private static boolean isAllowedFor(@NotNull Repository repository, @NotNull StoreOptions options) {
      return !Repository.isSvnRepository(repository, options) || enabled;
   }

   @Nullable
   private static NamedRef2 findRemoteOf(@NotNull GitFlowConfig config, @NotNull RemoteInfo remoteInfo) {
      RefSpec developEntry = remoteInfo.findBranchEntry(config.getDevelopBranch());
      RefSpec masterEntry = remoteInfo.findBranchEntry(config.getMasterBranch());
      if (developEntry == null && masterEntry == null) {
         return null;
      } else {
         Ref2 developTarget = developEntry != null ? developEntry.getTarget() : null;
         Ref2 masterTarget = masterEntry != null ? masterEntry.getTarget() : null;
         if (developTarget == null && masterTarget == null) {
            return null;
         } else {
            RefName developRemote = developTarget != null ? developTarget.getRemote() : null;
            RefName masterRemote = masterTarget != null ? masterTarget.getRemote() : null;
            return developRemote != null && masterRemote != null && !Objects.equals(developRemote, masterRemote) ? null : (developRemote != null ? developRemote : masterRemote);
         }
      }
   }

   /**
    * Keys that are not set fall back to "develop" and "feature/" for develop and feature, but to
    * "" for the rest, which makes such a config incomplete; the remote defaults to "origin".
    */
   private static GitFlowConfig readConfig(Config2 config) {
      String developName = readBranch("develop", defaultConfig.developName, config);
      String masterName = readBranch("master", "", config);
      String featurePrefix = readPrefix("feature", defaultConfig.featurePrefix, config);
      String releasePrefix = readPrefix("release", "", config);
      String hotfixPrefix = readPrefix("hotfix", "", config);
      String supportPrefix = readPrefix("support", "", config);
      String versionTagPrefix = readPrefix("versiontag", "", config);
      // Requires defaultConfig, built in the static initializer, to carry a non-null remote name.
      String remoteName = readSetting(null, "origin", (String)Preconditions.checkNotNull((Object)defaultConfig.remoteName), config);
      return new GitFlowConfig(developName, masterName, featurePrefix, releasePrefix, hotfixPrefix, supportPrefix, versionTagPrefix, remoteName, readBaseBranches(config));
   }

   /**
    * In strict mode, master, develop and the feature, release, hotfix and support prefixes must be
    * non-empty, and versiontag must be present but may be empty. Otherwise any gitflow section
    * with a null subsection or at least one named subsection counts.
    */
   private static boolean isConfigured(Config2 config) {
      if (strictMode) {
         return !Strings.isEmpty(config.getString("gitflow", "branch", "master"))
            && !Strings.isEmpty(config.getString("gitflow", "branch", "develop"))
            && !Strings.isEmpty(config.getString("gitflow", "prefix", "feature"))
            && !Strings.isEmpty(config.getString("gitflow", "prefix", "release"))
            && !Strings.isEmpty(config.getString("gitflow", "prefix", "hotfix"))
            && !Strings.isEmpty(config.getString("gitflow", "prefix", "support"))
            && config.getString("gitflow", "prefix", "versiontag") != null;
      } else if (!config.hasSection("gitflow")) {
         return false;
      } else {
         return config.hasSubsection("gitflow", null) || config.getSubsections("gitflow").size() > 0;
      }
   }

   private static String readBranch(@NotNull String key, @NotNull String defaultValue, @NotNull Config2 config) {
      return readSetting("branch", key, defaultValue, config);
   }

   private static void writeBranch(@NotNull String key, @Nullable String value, @NotNull GitConfig2 config) {
      writeSetting("branch", key, value, config);
   }

   private static String readPrefix(@NotNull String key, @NotNull String defaultValue, @NotNull Config2 config) {
      return readSetting("prefix", key, defaultValue, config);
   }

   private static void writePrefix(@NotNull String key, @Nullable String value, @NotNull GitConfig2 config) {
      writeSetting("prefix", key, value, config);
   }

   /**
    * Only a missing key (null) uses the default; an empty string set in the config is returned as
    * it stands.
    */
   private static String readSetting(@Nullable String subsection, @NotNull String key, @NotNull String defaultValue, @NotNull Config2 config) {
      String value = config.getString("gitflow", subsection, key);
      return value != null ? value : defaultValue;
   }

   /**
    * A null value removes the key instead of writing an empty entry.
    */
   private static void writeSetting(@Nullable String subsection, @NotNull String key, @Nullable String value, @NotNull GitConfig2 config) {
      if (value == null) {
         config.unset("gitflow", subsection, key);
      } else {
         config.setString("gitflow", subsection, key, value);
      }

   }

   static {
      // Built before any reader runs, because readConfig takes its fallbacks from defaultConfig;
      // masterOnlyConfig uses "master" as develop and leaves master empty, so isIncomplete is true
      // for it.
      defaultConfig = new GitFlowConfig("develop", "master", "feature/", "release/", "hotfix/", "support/", "", "origin", Collections.emptyMap());
      masterOnlyConfig = new GitFlowConfig("master", "", "feature/", "", "", "", "", "origin", Collections.emptyMap());
      propDescriptor = new GitFlowPropertyDefinition();
      defaultRemote = new RefName("origin");
   }
}
