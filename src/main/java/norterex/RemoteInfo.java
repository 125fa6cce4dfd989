/*
 * Reads a repository's configured remotes, branch tracking settings and push defaults into a
 * snapshot that is not changed after construction, optionally pairing work-tree entries with
 * branch refs when a working copy can be scanned. The build step resolves each branch section
 * against the remotes already parsed, so remotes must be collected first. Query methods answer
 * upstream and push-target questions from this snapshot by trying a fixed fallback chain of
 * remotes. Static helpers reload a fresh snapshot to change upstream settings, and assign each
 * remote a short random id that is stored in its config section.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.StringProperty;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteInfo {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.repository.remoteinfo");

    /**
     * Read in resolvePushTargets; when true, collecting push targets stops at the first target
     * found instead of gathering one per matching push spec.
     */
    private static final BooleanProperty MULTI_TARGET_PROP = new MultiTargetProp();

    /**
     * Comma-separated list of config key names, consulted only for remote sections that have no
     * url.
     */
    private static final StringProperty IGNORED_REMOTES_PROP = new IgnoredRemotesProp();

    /**
     * Holds the HEAD ref only when it is a branch; otherwise it is null.
     */
    private final Ref2 currentBranch;
    private final List<Remote> remoteEntries;
    private final List<RefSpec> branchEntries;
    /**
     * One entry per work-tree entry found during the working-copy scan; it stays empty when no
     * scan happens.
     */
    private final List<LocalRemote> trackingRefs;
    /**
     * Holds only branch refs whose object id matches one of the trackingRefs entries.
     */
    private final List<RefLink> pushRefs;
    /**
     * Stays empty unless the working copy was scanned and its repository had refs.
     */
    private final RefRoot refGraph;
    private final RemoteConfig refState;
    /**
     * True when push.default is "current" or "matching"; any other value, or no value, leaves it
     * false.
     */
    private final boolean pushToCurrent;
    private final Remote defaultPushRemote;

    @NotNull
    public static RemoteInfo empty() {
        return new RemoteInfo(
                null,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                RefRoot.empty(),
                null,
                false,
                null);
    }

    @NotNull
    public static RemoteInfo loadFromProject(final Repository project, final StoreOptions options) throws RepoException {
        return RemoteInfo.loadFromPath(project.getPath(), options);
    }

    @NotNull
    public static RemoteInfo loadFromPath(final Path path, final StoreOptions options) throws RepoException {
        final RemoteInfo info;
        // The repository is closed as soon as loading finishes, so the returned snapshot is built
        // only from values read before closing.
        try (final Repository3 repository = Repository3.openDirectory(path, options.getAccessMode())) {
            info = RemoteInfo.loadFromRepository(repository, options);
        }
        return info;
    }

    @NotNull
    public static RemoteInfo loadFromRepository(final Repository3 repository, final StoreOptions options) throws RepoException {
        final Path workingCopyDir;
        // A bare repository has no work tree; the null directory makes build skip the working-copy
        // scan.
        if (!repository.isBare2()) {
            workingCopyDir = repository.requireWorkTreeDir();
        } else {
            workingCopyDir = null;
        }
        return build(workingCopyDir, repository.getConfig2(), new RepoLookupAdapter(repository), options, true);
    }

    @NotNull
    public static RemoteInfo build(@Nullable final Path workingCopyDir, @NotNull final Config2 config, @NotNull final Lookup lookup, @NotNull final StoreOptions options, final boolean useGitCli) throws RepoException {
        final Set<String> remoteNames = config.getSubsections("remote");
        final List<Remote> remoteEntries = new ArrayList<Remote>();
        final Map<String, Remote> remoteNameToEntry = new HashMap<String, Remote>();
        for (final String remoteName : remoteNames) {
            // The url is trimmed to null, so a blank url counts as missing.
            final String urlText = Strings.trimToNull(config.getString("remote", remoteName, "url"));
            if (urlText == null) {
                // A remote without a url is dropped only when all of its keys are listed in the
                // ignore property. Otherwise it is kept with a null fetch url.
                if (isIgnoredRemote(remoteName, config)) {
                    continue;
                }
            }
            final RemoteUrl fetchUrl = (urlText != null) ? RemoteUrl.parse(urlText) : null;
            final String pushUrlText = config.getString("remote", remoteName, "pushurl");
            final RemoteUrl pushUrl = (pushUrlText != null) ? RemoteUrl.parse(pushUrlText) : null;
            // Entries starting with "^" are dropped by parseFetchSpecs before mapping.
            final String[] fetchSpecs = config.getStringList("remote", remoteName, "fetch");
            final String[] pushSpecs = config.getStringList("remote", remoteName, "push");
            final boolean mirror = config.getBoolean("remote", remoteName, "mirror", false);
            final String norteRexId = config.getString("remote", remoteName, "norterexID");
            final Remote entry = new Remote(remoteName, fetchUrl, pushUrl, parseFetchSpecs(pushSpecs), parseFetchSpecs(fetchSpecs), mirror, norteRexId);
            // Subsection names come from a set, so each remote name maps to exactly one entry, and
            // later branch lookups by name find it.
            remoteNameToEntry.put(remoteName, entry);
            remoteEntries.add(entry);
        }
        final Set<String> branchNames = config.getSubsections("branch");
        final List<RefSpec> branchEntries = new ArrayList<RefSpec>();
        for (final String branchNameText : branchNames) {
            final Ref2 qualifiedName = Ref2.of(branchNameText);
            String remoteName2 = config.getString("branch", branchNameText, "remote");
            // A branch without a remote key is treated as tracking "origin". If no origin remote
            // exists, the branch gets no entry at all.
            if (remoteName2 == null) {
                remoteName2 = "origin";
            }
            Remote targetRemote;
            boolean local;
            // The value "." marks a local upstream: there is no remote entry, and the merge ref is
            // converted with Ref2.localOf instead of the fetch specs.
            if (".".equals(remoteName2)) {
                targetRemote = null;
                local = true;
            } else {
                targetRemote = findRemoteEntry(remoteName2, remoteNameToEntry);
                local = false;
                // Branches that name an unknown remote are skipped; findRemoteEntry has already
                // logged a warning for them.
                if (targetRemote == null) {
                    continue;
                }
            }
            final String mergeRefText = config.getString("branch", branchNameText, "merge");
            final String pushRemoteName = config.getString("branch", branchNameText, "pushRemote");
            final Boolean rebase = Config2.parseBoolean(config.getString("branch", branchNameText, "rebase"));
            final Ref2 merge = (mergeRefText != null) ? Ref2.of(mergeRefText) : null;
            final Ref2 intermediate = (mergeRefText != null) ? Ref2.of(mergeRefText) : null;
            // Null when there is no merge key. For a remote upstream, the merge ref is passed
            // through the remote's fetch specs, where the first spec that maps it wins; the result
            // is null if no spec matches.
            final Ref2 target = (mergeRefText == null) ? intermediate : (remoteName2.equals(".") ? Ref2.localOf(intermediate) : mapRemoteRef(intermediate, targetRemote));
            // Keeps the target only if it is a branch or remote ref and the lookup finds an object
            // for it. For example, an upstream branch deleted locally gives a null currentTarget
            // while target stays set.
            final Ref2 currentTarget = (target == null || !target.isBranch() && !target.isRemote(false) || lookup.lookupObject(target) == null) ? null : target;
            // The push remote comes from branch.pushRemote and may be null, either because the key
            // is absent or because the name is unknown.
            branchEntries.add(new RefSpec(branchNameText, qualifiedName, targetRemote, local, currentTarget, target, merge, rebase, findRemoteEntry(pushRemoteName, remoteNameToEntry)));
        }
        // push.default and remote.pushDefault are read with a null subsection, meaning the
        // top-level section.
        final String pushMode = config.getString("push", null, "default");
        final boolean pushToCurrent = "current".equals(pushMode) || "matching".equals(pushMode);
        final Remote defaultPushRemote = findRemoteEntry(config.getString("remote", null, "pushDefault"), remoteNameToEntry);
        final List<RefLink> pushRefs = new ArrayList<RefLink>();
        final List<LocalRemote> trackingRefs = new ArrayList<LocalRemote>();
        RefRoot refRoot = RefRoot.empty();
        RemoteConfig refState = null;
        // The scan runs only when a work tree exists, is a repository, and useGitCli is true.
        // Otherwise trackingRefs and pushRefs stay empty, refRoot stays empty and refState stays
        // null.
        if (workingCopyDir != null && Repository.isRepository(workingCopyDir) && useGitCli) {
            try {
                // A second repository handle is opened on the working copy and closed in the
                // finally block, even when the scan fails.
                final Repository3 repo = Repository3.openDirectory(workingCopyDir, options.getAccessMode());
                try {
                    final Collection<WorkTreeEntry> workTreeEntries = repo.getLayout().getEntries();
                    // Lets branch refs be paired with work-tree entries by object id. If two
                    // entries share an id, the later one wins in this map, but both stay in
                    // trackingRefs.
                    final Map<ObjectKey, LocalRemote> objectIdToLocalRemote = new HashMap<ObjectKey, LocalRemote>();
                    for (final WorkTreeEntry entry2 : workTreeEntries) {
                        final ObjectKey objectId = entry2.getId();
                        final LocalRemote localRemote = new LocalRemote(objectId, RemoteUrl.parse(entry2.getUrl().toString()), repo.getRemoteRef(objectId));
                        objectIdToLocalRemote.put(objectId, localRemote);
                        trackingRefs.add(localRemote);
                    }
                    // refsOf is only applied to a loaded RefRoot; with no refs the empty root
                    // yields no push refs.
                    refRoot = (repo.hasRefs() ? RefRoot.load(repo, null, RefScope.ALL) : RefRoot.empty());
                    for (final RefKey refKey : refsOf(refRoot)) {
                        final Ref2 currentRef = RefMapper.parseRef(refKey);
                        if (!currentRef.isBranch()) {
                            continue;
                        }
                        final RefKey upstreamRefKey = refRoot.getUpstreamKey(refKey);
                        final ObjectKey objectId2 = refRoot.getObjectId(refKey);
                        final boolean forced = refRoot.isForced(refKey);
                        final Ref2 upstreamRef = RefMapper.parseRef(upstreamRefKey);
                        // The upstream is kept only when the ref is marked forced, the upstream is
                        // a branch, and the lookup resolves it. The raw upstreamRef is stored
                        // either way.
                        final Ref2 upstream = (forced && upstreamRef.isBranch() && lookup.lookupObject(upstreamRef) != null) ? upstreamRef : null;
                        final LocalRemote localRemote2 = objectIdToLocalRemote.get(objectId2);
                        // A branch ref whose object id has no work-tree entry produces no RefLink.
                        if (localRemote2 == null) {
                            continue;
                        }
                        pushRefs.add(new RefLink(currentRef, localRemote2, upstream, objectId2, upstreamRef));
                    }
                    // refState is built from the repository's refs only when refsOf leaves at
                    // least one key; otherwise it is null.
                    refState = ((refsOf(refRoot).size() > 0) ? RemoteConfig.of(((refsOf(refRoot).size() > 0) ? repo.getRefs() : EmptyRefs.INSTANCE)) : null);
                } finally {
                    repo.close();
                }
            } catch (Throwable e) {
                throw new RepoException(e);
            }
        }
        // HEAD comes from the lookup rather than the scanned repository. A HEAD that is not a
        // branch, such as a detached HEAD, gives a null current branch.
        Ref2 currentBranch = lookup.getHeadRef();
        if (currentBranch != null && !currentBranch.isBranch()) {
            currentBranch = null;
        }
        return new RemoteInfo(currentBranch, remoteEntries, branchEntries, trackingRefs, pushRefs, refRoot, refState, pushToCurrent, defaultPushRemote);
    }

    /**
     * Filters the key set returned by getRefKeys in place and returns that same set. Keys that
     * fail to parse, or that have no remote name, are kept. Keys whose remote name equals their
     * object id's string are kept. Every other key is removed.
     */
    public static Set<RefKey> refsOf(final RefRoot refRoot) {
        final Set<RefKey> keys = refRoot.getRefKeys(true);
        final Iterator<RefKey> iterator = keys.iterator();
        while (iterator.hasNext()) {
            final RefKey key = iterator.next();
            final ObjectKey objectId = refRoot.getObjectId(key);
            Ref2 ref;
            try {
                ref = RefMapper.parseRef(key);
            } catch (RepoException e) {
                RemoteInfo.LOG.warn(e.getMessage());
                continue;
            }
            final RefName refName = ref.getRemote();
            if (refName == null || RefName.equalNames(new RefName(objectId.toString()), refName)) {
                continue;
            }
            iterator.remove();
        }
        return keys;
    }

    @Nullable
    public static Ref2 resolveUpstream(@NotNull final Ref2 ref, @NotNull final UpstreamContext context) throws RepoException {
        final RemoteInfo info = loadFromRepository(context.getRepository(), context.getOptions());
        final RefEntry3 refEntry = info.findRefConfig(ref);
        return (refEntry != null) ? refEntry.getTarget() : null;
    }

    /**
     * Works on a freshly loaded snapshot. A null upstream unsets tracking, and does so only when
     * the ref has an object id. A new upstream is written directly through git when it is a remote
     * ref, or when its remote name matches the object id string; either way an object id is
     * required. Any other upstream must exist among the repository refs and is handed to the
     * tracking configurator.
     */
    public static void setUpstream(@NotNull final Ref2 ref, @Nullable final Ref2 newUpstream, @NotNull final Reporter reporter, @NotNull final UpstreamContext context) throws RepoException {
        final RemoteInfo info = loadFromRepository(context.getRepository(), context.getOptions());
        final RefKey refKey = RefMapper.toKey(ref);
        // Null when the ref has no key or the ref graph lacks it. For example, the graph is empty
        // for a bare repository, so no object id is found there.
        final ObjectKey oid = (refKey != null) ? info.refGraph.getObjectId(refKey) : null;
        if (newUpstream == null) {
            if (oid != null) {
                try {
                    context.getGit().unsetUpstream(RefMapper.toGitName(ref));
                } catch (GitException e) {
                    throw ErrorTranslator.translate(e);
                }
            }
            // The change notification is sent even when nothing was unset.
            context.getRefNotifier().refChanged(ref);
            return;
        }
        final RefName upstreamValue = newUpstream.getRemote();
        if ((newUpstream.isRemote(true) && oid != null) || (oid != null && upstreamValue != null && RefName.equalNames(new RefName(oid.toString()), upstreamValue))) {
            try {
                context.getGit().setUpstream(RefMapper.toGitName(ref), oid, RefMapper.toGitName(newUpstream));
            } catch (GitException e2) {
                throw ErrorTranslator.translate(e2);
            }
            context.getRefNotifier().refChanged(ref);
        } else {
            final List<Ref2> allRefs = new ArrayList<Ref2>();
            // The same list is passed for both collection arguments, so every collected ref ends
            // up in one list.
            RefTraversal.collect(null, allRefs, allRefs, context.getRepository().getRefs());
            final Set<Ref2> allRefsSet = RefLists.toSet(allRefs);
            if (!allRefsSet.contains(newUpstream)) {
                // A missing upstream is reported to the user rather than thrown, and no config is
                // changed.
                reporter.report("Could not configure tracking, as '" + newUpstream.getName() + "' does not exist.");
                return;
            }
            context.getTrackingConfigurator().configure(ref, newUpstream, reporter);
        }
    }

    @Nullable
    public static NorteRexId findNorteRexId(@NotNull final NamedRef2 remoteRef, @NotNull final Repository3 repository) {
        return readNorteRexId(remoteRef, repository.getConfig2());
    }

    @NotNull
    public static NorteRexId getOrCreateNorteRexId(@NotNull final NamedRef2 remoteRef, @NotNull final Repository3 repository, @NotNull final Random random) throws ConfigException2 {
        final GitConfig2 config = repository.getConfig2();
        final NorteRexId remoteId = readNorteRexId(remoteRef, config);
        if (remoteId != null) {
            return remoteId;
        }
        final Set<NorteRexId> existingIds = new HashSet<NorteRexId>();
        for (final String remoteName : config.getSubsections("remote")) {
            final NorteRexId id = readNorteRexId(new RefName(remoteName), config);
            if (id != null) {
                existingIds.add(id);
            }
        }
        NorteRexId newNorteRexId;
        do {
            final byte[] uuidBytes = new byte[16];
            // The caller's Random supplies every byte, so a seeded instance produces repeatable
            // ids.
            random.nextBytes(uuidBytes);
            // set the version 4 and IETF variant bits
            uuidBytes[6] &= 0xF;
            uuidBytes[6] |= 0x40;
            uuidBytes[8] &= 0x3F;
            uuidBytes[8] |= 0x80;
            // nameUUIDFromBytes hashes the 16 bytes into a name-based UUID; its string form is
            // then digested again.
            final UUID uuid = UUID.nameUUIDFromBytes(uuidBytes);
            final ObjectKey digest = digestOf(uuid.toString().getBytes(StandardCharsets.UTF_8));
            // The id is the first 8 characters of the digest's name. A clash with an existing id
            // triggers another round of the loop.
            newNorteRexId = new NorteRexId(digest.getName().substring(0, 8));
        } while (existingIds.contains(newNorteRexId));
        writeNorteRexId(remoteRef, newNorteRexId, config);
        config.save();
        return newNorteRexId;
    }

    @Nullable
    public static Endpoint findEntryByUrl(@NotNull final RemoteUrl url, @NotNull final RemoteInfo remoteInfo) {
        for (final Remote entry : remoteInfo.getRemoteEntries()) {
            if (Objects.equals(entry.getUrl(), url)) {
                return entry;
            }
        }
        for (final LocalRemote entry2 : remoteInfo.getTrackingRefs()) {
            if (Objects.equals(entry2.getUrl(), url)) {
                return entry2;
            }
        }
        return null;
    }

    /**
     * Copies the lists so later changes to the caller's lists do not reach the snapshot; the ref
     * graph and ref state are shared rather than copied.
     */
    private RemoteInfo(@Nullable final Ref2 currentBranch, @NotNull final List<Remote> remoteEntries, @NotNull final List<RefSpec> branchEntries, @NotNull final List<LocalRemote> trackingRefs, @NotNull final List<RefLink> pushRefs, @NotNull final RefRoot refGraph, @Nullable final RemoteConfig refState, final boolean pushToSameBranchOnRemote, @Nullable final Remote pushRemoteEntry) {
        this.currentBranch = currentBranch;
        this.refState = refState;
        this.pushToCurrent = pushToSameBranchOnRemote;
        this.defaultPushRemote = pushRemoteEntry;
        this.remoteEntries = new ArrayList<Remote>(remoteEntries);
        this.branchEntries = new ArrayList<RefSpec>(branchEntries);
        this.trackingRefs = new ArrayList<LocalRemote>(trackingRefs);
        this.pushRefs = new ArrayList<RefLink>(pushRefs);
        this.refGraph = refGraph;
    }

    @Nullable
    public Ref2 getCurrentBranch() {
        return this.currentBranch;
    }

    public List<Remote> getRemoteEntries() {
        // Read-only view; attempts to modify it throw.
        return Collections.unmodifiableList(this.remoteEntries);
    }

    @Nullable
    public Remote getOrigin() {
        for (final Remote entry : this.remoteEntries) {
            if ("origin".equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }

    public List<LocalRemote> getTrackingRefs() {
        return Collections.unmodifiableList(this.trackingRefs);
    }

    @Nullable
    public Remote findRemoteFor(final NamedRef2 ref) {
        for (final Remote entry : this.remoteEntries) {
            if (ref.getRefName().equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public Remote findRemoteByKey(@NotNull final String remoteKeyText) {
        for (final Remote entry : this.remoteEntries) {
            if (Objects.equals(remoteKeyText, entry.getAlias())) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public RefSpec findBranchEntry(final Ref2 qualifiedName) {
        for (final RefSpec entry : this.branchEntries) {
            if (entry.getRef().equals(qualifiedName)) {
                return entry;
            }
        }
        return null;
    }

    public boolean hasRef(@NotNull final Ref2 qualifiedRefName) {
        // Recomputes refsOf on every call. A parse failure logs a warning and makes the whole
        // query return false.
        try {
            final Set<RefKey> refs = refsOf(this.refGraph);
            for (final RefKey ref : refs) {
                if (!RefMapper.parseRef(ref).equals(qualifiedRefName)) {
                    continue;
                }
                return true;
            }
            return false;
        } catch (RepoException e) {
            RemoteInfo.LOG.warn(e.getMessage());
            return false;
        }
    }

    @Nullable
    public RefLink findPushRef(final Ref2 qualifiedName) {
        for (final RefLink entry : this.pushRefs) {
            if (entry.getRef().equals(qualifiedName)) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public RefEntry3 findRefConfig(final Ref2 qualifiedName) {
        for (final RefSpec entry : this.branchEntries) {
            if (entry.getRef().equals(qualifiedName)) {
                return entry;
            }
        }
        for (final RefLink entry2 : this.pushRefs) {
            if (entry2.getRef().equals(qualifiedName)) {
                return entry2;
            }
        }
        return null;
    }

    public List<RefEntry3> getEntryRefs(@NotNull final Endpoint remoteEntry) {
        // A LocalRemote gets its RefLinks, matched by commit. Any other Endpoint must be a Remote,
        // or the cast fails.
        if (remoteEntry instanceof LocalRemote) {
            return new ArrayList<RefEntry3>(this.pushRefsOf((LocalRemote) remoteEntry));
        }
        return new ArrayList<RefEntry3>(this.branchesOf((Remote) remoteEntry));
    }

    @Nullable
    public LocalRemote findTrackingRef(final String refName) {
        for (final LocalRemote entry : this.trackingRefs) {
            if (refName.equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }

    @NotNull
    public RefRoot getRefGraph() {
        return this.refGraph;
    }

    @Nullable
    public RemoteConfig getRefState() {
        return this.refState;
    }

    @Nullable
    public Ref2 getServerRef(@NotNull final Ref2 qualifiedName) {
        final RefEntry3 refEntry = this.findRefConfig(qualifiedName);
        return (refEntry != null) ? refEntry.getTarget() : null;
    }

    @Nullable
    public Endpoint getFallbackEntry(final boolean fallbackToOrigin) {
        Endpoint remoteEntry = null;
        if (this.currentBranch != null) {
            final RefEntry3 refEntry = this.findRefConfig(this.currentBranch);
            remoteEntry = ((refEntry != null) ? refEntry.getEndpoint() : null);
        }
        if (remoteEntry == null && fallbackToOrigin) {
            remoteEntry = this.getOrigin();
        }
        return remoteEntry;
    }

    @Nullable
    public Ref2 findTargetRef(@NotNull final Ref2 branchRef, @Nullable final NamedRef2 currentRemote, final boolean remoteRef) {
        final RefSpec branchEntry = this.findBranchEntry(branchRef);
        Remote entry = (branchEntry != null) ? branchEntry.getEndpoint() : null;
        if (entry == null) {
            if (currentRemote != null) {
                entry = this.findRemoteFor(currentRemote);
            }
            if (entry == null) {
                entry = this.getOrigin();
            }
            if (entry == null) {
                return null;
            }
        }
        // Prefers the branch's configured merge ref and falls back to mapping the branch through
        // the remote's fetch specs. When remoteRef is false, branch refs are then turned into
        // tracking refs of the chosen remote.
        Ref2 targetRef = (branchEntry != null) ? branchEntry.getIntermediate() : null;
        if (targetRef == null) {
            targetRef = mapRemoteRef(branchRef, entry);
        }
        if (targetRef != null && !remoteRef) {
            targetRef = toRemoteRef(entry, targetRef);
        }
        return targetRef;
    }

    @Nullable
    public Pair resolvePushTargets(@NotNull final Ref2 branchRef, @Nullable final NamedRef2 currentRemote, final boolean me, final boolean remoteRef) {
        final RefSpec branchEntry = this.findBranchEntry(branchRef);
        if (branchEntry != null && branchEntry.isDirect()) {
            return null;
        }
        // Remote precedence is the branch entry's getMirror remote, then remote.pushDefault, then
        // the branch's fetch remote, then currentRemote, then origin.
        Remote entry = (branchEntry != null) ? branchEntry.getMirror() : null;
        RemoteInfo.LOG.debug("Raw push remote: " + ((entry != null) ? entry.getName() : "<null>"));
        final Remote fetchEntry = (branchEntry != null) ? branchEntry.getEndpoint() : null;
        if (entry == null) {
            entry = this.defaultPushRemote;
            RemoteInfo.LOG.debug("Push remote (after applying default): " + ((entry != null) ? entry.getName() : "<null>"));
        }
        if (entry == null && fetchEntry != null) {
            entry = fetchEntry;
        }
        if (entry == null) {
            if (currentRemote != null) {
                entry = this.findRemoteFor(currentRemote);
            }
            if (entry == null) {
                entry = this.getOrigin();
            }
            if (entry == null) {
                RemoteInfo.LOG.debug("No remote entry");
                return null;
            }
        }
        RemoteInfo.LOG.debug("Remote entry: " + entry.getName());
        final List<Ref2> targetRefs = new ArrayList<Ref2>();
        // Each push spec is tried on the branch and, when me is true, on HEAD as well. With two
        // matching specs and the property false, this gives two targets, or up to four when me is
        // true; with the property true it stops at the first.
        for (final RefMapping be : entry.getPushSpecs()) {
            final Ref2 targetRef = be.map(branchRef);
            if (targetRef != null) {
                targetRefs.add(targetRef);
                if (RemoteInfo.MULTI_TARGET_PROP.getValue()) {
                    break;
                }
            }
            if (!me) {
                continue;
            }
            final Ref2 headRef = be.map(Ref2.HEAD);
            if (headRef == null) {
                continue;
            }
            targetRefs.add(headRef);
            if (RemoteInfo.MULTI_TARGET_PROP.getValue()) {
                break;
            }
        }
        RemoteInfo.LOG.debug("Raw targets: " + targetRefs);
        // When no spec matched, pushToCurrent pushes to the same name. Otherwise a branch without
        // config yields null, and a configured branch falls back to its merge ref. If the merge
        // ref is missing too, the pair carries an empty list.
        if (targetRefs.isEmpty()) {
            if (this.pushToCurrent) {
                final Ref2 targetRef2 = remoteRef ? branchRef : toRemoteRef(entry, branchRef);
                RemoteInfo.LOG.debug("Targets (pushToSameBranchOnRemote): " + targetRef2);
                return new Pair(Collections.singletonList(targetRef2), entry);
            }
            if (branchEntry == null) {
                RemoteInfo.LOG.debug("Targets (branchEntry == null): <null>");
                return null;
            }
            final Ref2 target = branchEntry.getIntermediate();
            if (target != null) {
                targetRefs.add(target);
            }
        }
        List<Ref2> finalRefs;
        // Non-branch targets pass through toRemoteRef unchanged.
        if (remoteRef) {
            finalRefs = targetRefs;
        } else {
            finalRefs = new ArrayList<Ref2>();
            for (final Ref2 targetRef3 : targetRefs) {
                finalRefs.add(toRemoteRef(entry, targetRef3));
            }
        }
        RemoteInfo.LOG.debug("Targets: " + finalRefs);
        return new Pair(finalRefs, entry);
    }

    @Nullable
    public Remote getDefaultPushRemote() {
        return this.defaultPushRemote;
    }

    @NotNull
    public Ref2 requireServerRef(@NotNull final Ref2 clientRef) throws RepoException {
        final Remote remoteEntry = this.findRemoteFor(clientRef.getRemote());
        if (remoteEntry == null) {
            throw new RepoException("Could not determine remote-entry for '" + clientRef.getName() + "'.");
        }
        final Ref2 serverRef = reverseMapRef(clientRef, remoteEntry);
        if (serverRef == null) {
            throw new RepoException("Could not map '" + clientRef.getName() + "' to server-ref.");
        }
        return serverRef;
    }

    /**
     * Compares by identity, which matches because branch entries hold the same Remote objects that
     * build put into remoteEntries.
     */
    private List<RefSpec> branchesOf(@NotNull final Remote remote) {
        final List<RefSpec> result = new ArrayList<RefSpec>();
        for (final RefSpec entry : this.branchEntries) {
            if (entry.getEndpoint() == remote) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Groups push refs by commit equality with the work-tree entry's commit.
     */
    private List<RefLink> pushRefsOf(final LocalRemote entry) {
        final List<RefLink> result = new ArrayList<RefLink>();
        for (final RefLink ref : this.pushRefs) {
            if (ref.getCommit().equals(entry.getCommit())) {
                result.add(ref);
            }
        }
        return result;
    }

    @NotNull
    private static Ref2 toRemoteRef(@NotNull final Remote remote, @NotNull final Ref2 qualifiedName) {
        if (!qualifiedName.isBranch()) {
            return qualifiedName;
        }
        return Ref2.trackingRef(remote, qualifiedName);
    }

    @Nullable
    private static Ref2 mapRemoteRef(@NotNull final Ref2 ref, @NotNull final Remote remote) {
        for (final RefMapping be : remote.getFetchSpecs()) {
            final Ref2 qualifiedName = be.map(ref);
            if (qualifiedName != null) {
                return qualifiedName;
            }
        }
        return null;
    }

    @Nullable
    private static Ref2 reverseMapRef(@NotNull final Ref2 ref, @NotNull final Remote remote) {
        for (final RefMapping mapping : remote.getFetchSpecs()) {
            final Ref2 qualifiedName = mapping.mapBack(ref);
            if (qualifiedName != null) {
                return qualifiedName;
            }
        }
        return null;
    }

    @Nullable
    private static NorteRexId readNorteRexId(@NotNull final NamedRef2 remoteRef, @NotNull final Config2 config) {
        final String value = config.getString("remote", remoteRef.getRefName(), "norterexID");
        return (value != null) ? new NorteRexId(value) : null;
    }

    private static void writeNorteRexId(@NotNull final NamedRef2 remoteRef, @NotNull final NorteRexId norteRexId, @NotNull final GitConfig2 config) {
        config.setString("remote", remoteRef.getRefName(), "norterexID", norteRexId.toString());
    }

    /**
     * Used for both fetch and push lists; an empty array gives an empty list.
     */
    private static List<RefMapping> parseFetchSpecs(final String[] texts) {
        final List<RefMapping> refPathEntries = new ArrayList<RefMapping>();
        for (final String text : texts) {
            if (!text.startsWith("^")) {
                refPathEntries.add(RefMapping.parse(text));
            }
        }
        return refPathEntries;
    }

    @Nullable
    private static Remote findRemoteEntry(@Nullable final String remoteName, @NotNull final Map<String, Remote> remoteNameToEntry) {
        if (remoteName == null) {
            return null;
        }
        final Remote entry = remoteNameToEntry.get(remoteName);
        if (entry == null) {
            RemoteInfo.LOG.warn("Could not find remote entry for '" + remoteName + "'");
        }
        return entry;
    }

    @NotNull
    private static ObjectKey digestOf(final byte[] bytes) {
        final MessageDigest messageDigest = Repository3.newDigest();
        messageDigest.update(bytes);
        final byte[] dig = messageDigest.digest();
        return ObjectKeyFactory.fromBytes(dig);
    }

    // A remote is ignored if all of its configured keys are listed in the ignore property.
    private static boolean isIgnoredRemote(@NotNull final String remoteName, @NotNull final Config2 config) {
        // A missing or blank property disables ignoring entirely.
        final String ignoredText = Strings.trimToNull(RemoteInfo.IGNORED_REMOTES_PROP.getValue());
        if (ignoredText == null) {
            return false;
        }
        final List<String> entryNames = new ArrayList<String>();
        // Collects every key name under this remote across all config files, duplicates included.
        config.forEachEntry((s, sub, name, value, configFile) -> {
            if ("remote".equals(s) && remoteName.equals(sub)) {
                entryNames.add(name);
            }
        });
        // For example, the property "fetch, push" ignores a remote whose only keys are fetch and
        // push, but keeps one that also has a mirror key. A remote with no keys at all is also
        // ignored.
        return Arrays.stream(ignoredText.split(",")).map(String::trim).collect(Collectors.toSet()).containsAll(entryNames);
    }
}
