/*
 * Keeps the ordered step labels of Integrate and the count of finished steps. Every access holds
 * the instance lock, so a background operation and the UI thread can share one instance.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The steps of Integrate and how many of them are done.
 */
final class IntegrateProgress {

	private final List<String> steps = new ArrayList<>();
	private int completed;

	IntegrateProgress( @NotNull String mainBranchName, boolean withPush ) {
		steps.add( "Integrate the remote feature branch" );
		steps.add( "Check the " + mainBranchName + " branch" );
		steps.add( "Rebase onto the " + mainBranchName + " branch" );
		if( withPush ) {
			// The push label is added only when withPush is set, giving three or four steps.
			steps.add( "Push the feature branch" );
		}
	}

	@NotNull
	synchronized List<String> getSteps() {
		// Callers get an unmodifiable copy, so they never see the list while it changes.
		return List.copyOf( steps );
	}

	synchronized int getCompleted() {
		return completed;
	}

	synchronized void complete( int step ) {
		// The count never decreases: complete(2) sets it to 3, and a later complete(0) leaves it
		// at 3.
		completed = Math.max( completed, step + 1 );
	}
}
