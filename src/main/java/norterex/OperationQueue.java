/*
 * Each job copies the task's roots and adds the repository path, then waits in lock until no
 * running job holds any of them. It runs the task with a new monitor, posts the result or a
 * RepoException's error dialog to the UI thread, and always releases the roots in finally. Because
 * the repository path joins every job's roots, two jobs of one queue never run their tasks at the
 * same time.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the operations of a repository in the background; operations locking the same roots wait for each other.
 * What an operation leaves to show goes to the UI thread.
 */
public final class OperationQueue {

	private final Repository repository;
	private final MessageSource messageSource;
	private final ChangeNotifier changeNotifier;
	private final ProcessContext dialogs;
	private final Executor executor;
	/**
	 * Roots held by running jobs; only the synchronized lock and unlock read or change it.
	 */
	private final Set<Object> locked = new HashSet<>();

	public OperationQueue( @NotNull Repository repository, @NotNull MessageSource messageSource, @NotNull ChangeNotifier changeNotifier, @NotNull ProcessContext dialogs, @NotNull Executor executor ) {
		this.repository = repository;
		this.messageSource = messageSource;
		this.changeNotifier = changeNotifier;
		this.dialogs = dialogs;
		this.executor = executor;
	}

	public void execute( @NotNull OperationTask task, @NotNull OperationTitle title ) {
		executor.execute( () -> {
			Set roots = new HashSet( task.getLockedRoots() );
			roots.add( repository.getPath() );
			try {
				lock( roots );
			}
			catch( InterruptedException e ) {
				// Keep the interrupt flag and return before the try, so roots that were never
				// taken are not released.
				Thread.currentThread().interrupt();
				return;
			}
			try {
				ProgressMonitor monitor = messageSource.createMonitor();
				monitor.setText( title.title() );
				OperationResult result = task.execute( repository, messageSource, changeNotifier, monitor, LineListener.NONE );
				if( result != null ) {
					// A null result shows nothing; a result is shown on the UI thread, not on the
					// executor's thread.
					ThreadChecker.runLater( () -> result.show( dialogs ) );
				}
			}
			catch( RepoException e ) {
				ThreadChecker.runLater( () -> Dialogs.showError( "operationFailed", title.title(), e.getMessage(), e.getDetails(), false, dialogs ) );
			}
			finally {
				unlock( roots );
			}
		} );
	}

	private synchronized void lock( @NotNull Set roots ) throws InterruptedException {
		// This is a loop because notifyAll wakes every waiter, and another job may take an
		// overlapping root first.
		while( !Collections.disjoint( locked, roots ) ) {
			wait();
		}
		locked.addAll( roots );
	}

	private synchronized void unlock( @NotNull Set roots ) {
		locked.removeAll( roots );
		notifyAll();
	}
}
