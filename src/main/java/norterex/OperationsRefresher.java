/*
 * Refreshes a graph model's CI status as a dependent refresher named "CI". getBaseState creates
 * status operations for the model's layout and returns null when there is no layout or no
 * operations, and GraphModel then skips this refresher. refresh computes the status from the
 * layout's refs and the current head and returns the model with the new status paired with FALSE.
 * It returns null when the model lacks refs, root or roots, or when the status object did not
 * change.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OperationsRefresher implements IRefresher
{
	@NotNull
	private final OperationsFactory operationsFactory;

	public OperationsRefresher( @NotNull OperationsFactory operationsFactory )
	{
		this.operationsFactory = operationsFactory;
	}

	@Override
	public String getName()
	{
		return "CI";
	}

	@Override
	@Nullable
	public CiRefreshState getBaseState( @NotNull GraphState model )
	{
		final GraphLayout layout = model.getLayout();
		if( layout == null )
			return null;
		final StatusProvider globalOps = operationsFactory.createOperations( layout );
		if( globalOps == null )
			return null;
		return new CiRefreshState( globalOps );
	}

	@Nullable
	public Pair refresh( GraphState current, CiRefreshState initial, RefreshOptions parameters, @NotNull Cancellation cancellation ) throws RepoException
	{
		final Repository4 repo = Optional2.map( current.getLayout(), (Function<GraphLayout, Repository4>) layout -> layout.getRefs() );
		final RepositoryLocation context = current.getRoot();
		final GraphRoots roots = current.getRoots();

		if( repo == null || context == null || roots == null )
		{
			// model has no data yet
			return null;
		}

		final CiStatus result = initial.computeStatus( repo, current.getStatus().getHead(), cancellation );
		// The comparison is by reference, so a newly built but equal status object still produces
		// a new model.
		if( result == current.getCiStatus() )
		{
			// nothing to do
			return null;
		}

		// new model with updated CI info
		return new Pair( GraphState.withCiStatus( current, result ), Boolean.FALSE );
	}

	@Override
	@Nullable
	public Pair refresh( GraphState current, Object initial, RefreshOptions parameters, @NotNull Cancellation cancellation ) throws RepoException
	{
		// The untyped interface entry casts its base state; that state comes from getBaseState,
		// which only ever creates CiRefreshState.
		return refresh( current, (CiRefreshState) initial, parameters, cancellation );
	}
}
