/*
 * Carries one finished work-tree status in final fields that only the constructor sets. These
 * fields hold the repository, config and work-tree root, the entries, items and bindings
 * collections, and the changed, unmerged, staged and ignored counts. They also hold the old and
 * new revisions, a context, a WalkOptions, an optional RepoException and a settings map.
 * Collections are stored as passed, with no copy, so a later change by the caller shows through
 * the getters. tracker, activeCount, oldVersion, newRevision and forceRefresh are package-visible
 * and have no getter.
 */
package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status of a work tree that a {@link StatusCollector} built: its entries, changes and bindings, how many paths
 * are changed, unmerged, staged and ignored, and the settings it was built with.
 */
public final class State {
	private final Repository repository;
	private final Config config;
	private final WorkTree root;
	final Tracker tracker;
	/**
	 * A raw Map with no element types; getEntries returns it raw as well.
	 */
	private final Map entries;
	private final Set items;
	private final int changedCount;
	private final int unmergedCount;
	private final int stagedCount;
	final int activeCount;
	final Revision oldVersion;
	private final Map bindings;
	private final int ignoredCount;
	private final boolean enabled;
	final Revision newRevision;
	private final Context context;
	private final WalkOptions sink;
	/**
	 * An exception kept with the state instead of thrown; null when there is none.
	 */
	private final RepoException extra;
	private final Map<String, String> settings;
	final boolean forceRefresh;

	/**
	 * repository and context may be null; config and sink carry no nullness annotation.
	 */
	State(@Nullable Repository repository, Config config, @NotNull WorkTree root, @NotNull Tracker tracker, @NotNull Map entries,
	      @NotNull Set items, int changedCount, int unmergedCount, int stagedCount, int activeCount, @NotNull Revision oldVersion,
	      @NotNull Map bindings, int ignoredCount, boolean enabled, @NotNull Revision newRevision, @Nullable Context context,
	      WalkOptions sink, @Nullable RepoException extra, @NotNull Map<String, String> settings, boolean forceRefresh) {
		this.repository = repository;
		this.config = config;
		this.root = root;
		this.tracker = tracker;
		this.entries = entries;
		this.items = items;
		this.changedCount = changedCount;
		this.unmergedCount = unmergedCount;
		this.stagedCount = stagedCount;
		this.activeCount = activeCount;
		this.oldVersion = oldVersion;
		this.bindings = bindings;
		this.ignoredCount = ignoredCount;
		this.enabled = enabled;
		this.newRevision = newRevision;
		this.context = context;
		this.sink = sink;
		this.extra = extra;
		this.settings = settings;
		this.forceRefresh = forceRefresh;
	}

	@Nullable
	public Repository getRepository() {
		return repository;
	}

	public Config getConfig() {
		return config;
	}

	@NotNull
	public WorkTree getRoot() {
		return root;
	}

	@NotNull
	public Map getEntries() {
		return entries;
	}

	@NotNull
	public Set getItems() {
		return items;
	}

	public int getChangedCount() {
		return changedCount;
	}

	public int getUnmergedCount() {
		return unmergedCount;
	}

	public int getStagedCount() {
		return stagedCount;
	}

	public int getIgnoredCount() {
		return ignoredCount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@NotNull
	public Map getBindings() {
		return bindings;
	}

	@Nullable
	public Context getContext() {
		return context;
	}

	public WalkOptions getSink() {
		return sink;
	}

	@Nullable
	public RepoException getExtra() {
		return extra;
	}

	@NotNull
	public SettingsSource getSettingsSource() {
		// Each call makes a new SettingsSource over the same map, so later changes to that map
		// show through it.
		return () -> settings;
	}
}
