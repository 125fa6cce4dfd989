/*
 * Gathers the changes, root entries and path bindings of one WorkTree, keeps running status
 * counters, and packs them into a State. A collector starts empty through create, or takes the
 * contents of an existing State through copyOf. Each addChange updates the counters through
 * recordStatus, while putEntry and bind only fill their maps. build and buildLazy then derive the
 * unstaged and staged modes and the number of active callbacks from the counters and bindings, and
 * pass everything to a new State; the only difference between them is the refresh flag they pass.
 */
package norterex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StatusCollector {
	private final Repository parent;
	/**
	 * Root entries keyed by their own key; a later entry with an equal key replaces the earlier
	 * one.
	 */
	private final Map entries;
	/**
	 * Changes added through addChange; the counters are updated even when the set already holds
	 * the change.
	 */
	private final Set items;
	/**
	 * Bindings keyed by path spec; buildInternal reads their callbacks to choose the unstaged mode
	 * and count active callbacks.
	 */
	private final Map bindings;
	private final Context context;
	private final WalkOptions sink;
	private final Config config;
	private final WorkTree root;
	private final RepoException extra;
	private final Settings settings;

	/**
	 * Running counters fed by recordStatus; copyOf starts them from the source State's values
	 * instead of zero.
	 */
	private int changedCount;
	private int unmergedCount;
	private int stagedCount;
	private int ignoredCount;
	private boolean enabled;

	/**
	 * Requires tree, config and sink. Settings come from the given state's source when a state is
	 * passed, otherwise from SettingsSource.defaults(); counters start at zero, enabled is false
	 * and extra is null.
	 */
	public static StatusCollector create(@NotNull WorkTree tree, @Nullable Repository parent, @NotNull Config config, @Nullable Context context, @NotNull WalkOptions sink, @Nullable State state) {
		if (tree == null) {
			throwNullError(0);
		}

		if (config == null) {
			throwNullError(1);
		}

		if (sink == null) {
			throwNullError(2);
		}

		return new StatusCollector(parent, config, tree,
				new HashMap(), new HashSet(),
				0, 0, 0, 0, false,
				new HashMap(),
				context, sink, null, state != null ? state.getSettingsSource() : SettingsSource.defaults());
	}

	/**
	 * Bindings are put into a new HashMap, so later bind calls do not write into the map the state
	 * returned; entries and items are passed on as the state returns them.
	 */
	public static StatusCollector copyOf(@NotNull State state) {
		if (state == null) {
			throwNullError(3);
		}

		return new StatusCollector(state.getRepository(), state.getConfig(), state.getRoot(),
				state.getEntries(), state.getItems(),
				state.getChangedCount(), state.getUnmergedCount(),
				state.getStagedCount(), state.getIgnoredCount(), state.isEnabled(),
				new HashMap(state.getBindings()),
				state.getContext(), state.getSink(), state.getExtra(), state.getSettingsSource());
	}

	/**
	 * Checks config, tree, entries, items and settingsSource; bindings, sink and context are
	 * stored without a check.
	 */
	private StatusCollector(@Nullable Repository parent, @NotNull Config config, @NotNull WorkTree tree,
	                        @NotNull Map entries, @NotNull Set items,
	                        int changedCount, int unmergedCount, int stagedCount, int ignoredCount, boolean enabled,
	                        Map bindings,
	                        @Nullable Context context, WalkOptions sink, @Nullable RepoException extra, @NotNull SettingsSource settingsSource) {
		if (config == null) {
			throwNullError(4);
		}

		if (tree == null) {
			throwNullError(5);
		}

		if (entries == null) {
			throwNullError(6);
		}

		if (items == null) {
			throwNullError(7);
		}

		if (settingsSource == null) {
			throwNullError(8);
		}

		this.parent = parent;
		this.config = config;
		this.root = tree;
		this.entries = entries;
		this.items = items;
		this.changedCount = changedCount;
		this.unmergedCount = unmergedCount;
		this.stagedCount = stagedCount;
		this.ignoredCount = ignoredCount;
		this.enabled = enabled;
		this.bindings = bindings;
		this.context = context;
		this.sink = sink;
		this.extra = extra;
		// Settings are built once here; each build passes their values to the new State.
		this.settings = Settings.of(settingsSource);
	}

	public boolean hasBindings() {
		return this.bindings.size() > 0;
	}

	public void addChange(@NotNull Change change) {
		if (change == null) {
			throwNullError(9);
		}

		// The change must refer to the same WorkTree instance as this collector, compared by
		// identity rather than equals.
		Preconditions.checkArgument(change.getRoot() == this.root);
		this.items.add(change);
		// Runs even when the set already held the change, so a repeated change is counted again.
		this.recordStatus(change.getNodeInfo(), change.getStatus(), change.getMatcher());
	}

	public void putEntry(@NotNull RootEntry entry) {
		if (entry == null) {
			throwNullError(10);
		}

		Preconditions.checkArgument(entry.getRoot() == this.root);
		this.entries.put(entry.getKey(), entry);
	}

	public void bind(@NotNull FilePathSpec pathSpec, @Nullable Callback callback) {
		if (pathSpec == null) {
			throwNullError(11);
		}

		Binding binding = new Binding(pathSpec, this.root, callback);
		// A second bind with an equal path spec replaces the previous binding and its callback.
		this.bindings.put(pathSpec, binding);
	}

	/**
	 * Passes true as forceRefresh; buildLazy is identical but passes false.
	 */
	public State build(@NotNull Revision oldVersion, @NotNull Revision newRevision) {
		if (oldVersion == null) {
			throwNullError(12);
		}

		if (newRevision == null) {
			throwNullError(13);
		}

		return this.buildInternal(oldVersion, newRevision, true);
	}

	public State buildLazy(@NotNull Revision oldVersion, @NotNull Revision newRevision) {
		if (oldVersion == null) {
			throwNullError(14);
		}

		if (newRevision == null) {
			throwNullError(15);
		}

		return this.buildInternal(oldVersion, newRevision, false);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Fails with IllegalStateException, through index 16, if the settings field is null.
	 */
	@NotNull
	public Settings getSettings() {
		Settings result = this.settings;
		if (result == null) {
			throwNullError(16);
		}

		return result;
	}

	/**
	 * Modes and the active count are computed from the counters and bindings at call time; the
	 * maps and set are handed to State without copying here.
	 */
	private State buildInternal(@NotNull Revision oldVersion, @NotNull Revision newRevision, boolean forceRefresh) {
		if (oldVersion == null) {
			throwNullError(17);
		}

		if (newRevision == null) {
			throwNullError(18);
		}

		Mode unstagedMode;
		// Any unmerged count makes the unstaged side DIRTY whatever the callbacks; otherwise one
		// active callback is enough for PENDING. Example: unmergedCount 0 and two bindings, one
		// with an active callback, gives PENDING.
		if (this.unmergedCount > 0) {
			unstagedMode = Mode.DIRTY;
		} else {
			boolean hasActiveCallback = false;
			for (Binding binding : (Collection<Binding>) this.bindings.values()) {
				Callback callback = binding.getCallback();
				hasActiveCallback |= callback != null && callback.isActive();
			}
			unstagedMode = hasActiveCallback ? Mode.PENDING : Mode.CLEAN;
		}
		// A stagedCount of 3 gives DIRTY; 0 gives CLEAN.
		Mode stagedMode = this.stagedCount > 0 ? Mode.DIRTY : Mode.CLEAN;
		Tracker tracker = new Tracker(this.config, this.root, unstagedMode, stagedMode);
		// With the example above, activeCount is 1.
		int activeCount = 0;
		for (Binding binding : (Collection<Binding>) this.bindings.values()) {
			Callback callback = binding.getCallback();
			if (callback != null && callback.isActive()) {
				activeCount++;
			}
		}
		return new State(this.parent, this.config, this.root, tracker, this.entries, this.items,
				this.changedCount, this.unmergedCount, this.stagedCount, activeCount, oldVersion, this.bindings,
				this.ignoredCount, this.enabled, newRevision, this.context, this.sink, this.extra, this.settings.getValues(), forceRefresh);
	}

	/**
	 * Any argument may be null. stillHasChanges holds only for a non-null status whose type is not
	 * UNCHANGED; stillHasConflicts holds when the type is not REMOVED and isConflict returns
	 * false. Example: a type other than UNCHANGED or REMOVED with an indexed xy makes
	 * stillHasChanges true and stillHasConflicts false, so changedCount and stagedCount each rise
	 * by one and unmergedCount stays the same.
	 */
	private void recordStatus(@Nullable NodeInfo info, @Nullable StatusEntry2 status, @Nullable Matcher matcher) {
		FileStatus code = status != null ? status.getType() : null;
		FileStatus2 xy = info != null ? info.getIndexStatus() : null;
		boolean stillHasChanges = status != null && status.getType() != FileStatus.UNCHANGED;
		// The REMOVED test comes first, so a REMOVED change never reaches isConflict and cannot
		// hit its exception even when info and matcher are null.
		boolean stillHasConflicts = code != FileStatus.REMOVED && !isConflict(xy, matcher);
		if (stillHasConflicts || stillHasChanges) {
			++this.changedCount;
		}

		if (stillHasConflicts) {
			++this.unmergedCount;
		}

		if (stillHasChanges) {
			++this.stagedCount;
		}

		// Only CONFLICTED statuses raise ignoredCount; such a status also counts as a change
		// above.
		if (status != null) {
			if (status.getType() == FileStatus.CONFLICTED) {
				++this.ignoredCount;
			}
		}
	}

	/**
	 * The index status decides when present, the matcher is the fallback, and
	 * IllegalTimestampException is thrown when both are null.
	 */
	private static boolean isConflict(@Nullable FileStatus2 xy, @Nullable Matcher matcher) {
		if (xy != null) {
			return FileStatus2.isIndexed(xy) || xy == FileStatus2.IGNORED || xy == FileStatus2.SKIPPED;
		} else if (matcher != null) {
			return Matcher.matches(matcher, true);
		} else {
			throw new IllegalTimestampException();
		}
	}

	private static void throwNullError(int index) {
		String format;
		switch (index) {
			case 16:
				format = "@NotNull method must not return null";
				break;
			default:
				format = "Argument %s for @NotNull parameter must not be null";
				break;
		}
		Object[] args = new Object[index == 16 ? 0 : 1];
		String source;
		switch (index) {
			case 1:
			case 5:
				source = "2";
				break;
			case 2:
			case 7:
				source = "4";
				break;
			case 4:
			case 13:
			case 15:
			case 18:
				source = "1";
				break;
			case 6:
				source = "3";
				break;
			case 8:
				source = "14";
				break;
			default:
				source = "0";
				break;
		}
		if (index != 16) {
			args[0] = source;
		}
		String message = String.format(format, args);
		RuntimeException exception;
		switch (index) {
			case 16:
				exception = new IllegalStateException(message);
				break;
			default:
				exception = new IllegalArgumentException(message);
				break;
		}
		throw exception;
	}

}
