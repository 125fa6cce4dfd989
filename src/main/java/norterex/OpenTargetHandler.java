/*
 * Opens an item's selected target through an injected Opener, consulting the ref selection before
 * the file selection.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenTargetHandler extends AbstractOpenHandler {

	@NotNull
	private final Opener opener;

	public OpenTargetHandler(@NotNull Opener opener,
							 @NotNull Settings settings) {
		super(settings);
		this.opener = opener;
	}

	/**
	 * A present ref selection decides alone: its type must be PRIMARY or in OPENABLE_TYPES, so an
	 * unopenable ref gives false even if a file is selected.
	 */
	@Override
	protected boolean canOpen(@NotNull Item item, @NotNull OpenRequest request) {
		var refTarget = item.getRefSelection()
				.getValue();
		if (refTarget != null) {
			var type = refTarget.getType();
			return type == RefType.PRIMARY ||
					RefType.OPENABLE_TYPES.contains(type);
		}

		var fileTarget = item.getFileSelection()
				.getValue();
		return fileTarget != null;
	}

	@Override
	protected boolean isAvailable(@NotNull Item item, @Nullable OpenRequest r) {
		return isApplicable(item, r);
	}

	/**
	 * Opens both selections when both are set, ref first.
	 */
	@Override
	protected void open(@NotNull Item item, @NotNull OpenRequest request) {
		var refTarget = item.getRefSelection()
				.getValue();
		if (refTarget != null) {
			opener.open(refTarget.getTarget(),
					refTarget.getPathSpec());
		}

		var fileTarget = item.getFileSelection()
				.getValue();
		if (fileTarget != null) {
			opener.open(fileTarget.getTarget(),
					fileTarget.getPathSpec());
		}
	}
}
