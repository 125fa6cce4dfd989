/*
 * Looks up entries by path, either in the index or in trees of the object database. The instance
 * methods resolve a TreeRef: INDEX reads an index snapshot, and any other ref is turned into a
 * tree id and searched through the repository, which yields a file mode or lazy content. The
 * static findEntry walks a tree one path component at a time with a shared TreeQueue, recursing
 * into subtrees. resolveSpec accepts a full object key, a hex prefix, or "base:path", where base
 * is a prefix or ref name; it resolves the path by reading the commit's tree and calling
 * findEntry.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeLookup
{
	private final Repository3 repository;

	public TreeLookup( @NotNull Repository3 repository )
	{
		this.repository = repository;
	}

	@Nullable
	public FileMode2 getFileMode( @NotNull FilePathSpec path, @NotNull TreeRef ref ) throws RepoException
	{
		final ObjectRef entry = getEntry( path, ref );
		return entry != null ? entry.getType() : null;
	}

	@Nullable
	public StreamSource getContent( @NotNull FilePathSpec path, @NotNull TreeRef ref ) throws RepoException
	{
		final ObjectRef entry = getEntry( path, ref );
		if ( entry == null )
		{
			return null;
		}
		return task -> {
			try
			{
				return repository.readContent( entry.getId(), StreamTask.of( task ), true );
			}
			catch ( RepoException e )
			{
				throw new ContentException( e );
			}
		};
	}

	@Nullable
	public static ObjectRef findEntry( @NotNull FilePathSpec path, @NotNull ConflictStage stage, @NotNull OperationContext context )
	{
		return IndexSnapshot.load( context.getRepositoryAccess(), CancelMonitor.NONE ).findObject( path, stage );
	}

	@Nullable
	private ObjectRef getEntry( @NotNull FilePathSpec path, @NotNull TreeRef ref ) throws RepoException
	{
		if ( ref == TreeRef.INDEX )
		{
			return IndexSnapshot.load( repository, CancelMonitor.NONE ).getObject( path );
		}
		final ObjectKey treeId = repository.resolveTreeRef( ref );
		// A ref that resolves to no tree gives a null entry instead of an error.
		final EntryRecord entry = treeId != null ? repository.findTreeEntry( path, false, treeId, false ) : null;
		return entry != null ? new ObjectRef( entry.getMode(), entry.getHash() ) : null;
	}

	@Nullable
	public static EntryRecord findEntry( @NotNull FilePathSpec path, @NotNull FilePathSpec basePath, boolean caseInsensitive, boolean treeMode, @NotNull ObjectKey treeId, @NotNull TreeQueue treeQueue, @NotNull ObjectSource objectSource ) throws MissingObjectException2, IoFailureException, ConfigException3
	{
		// An empty path never matches, so the root tree itself is not returned.
		if ( path.isEmpty() )
		{
			return null;
		}

		// Each call loads its tree into the queue, and the finally block releases it on every exit
		// path, including returns and exceptions, so loads and releases stay paired across the
		// recursion.
		treeQueue.load( (TreeObject)objectSource.getObject( treeId, ObjectKind.tree ) );

		try
		{
			final FilePathSpec pathParent = Preconditions.checkNotNull( path.firstComponent() );
			final FilePathSpec pathChild = path.relativeTo( pathParent );

			final String baseName = Preconditions.checkNotNull( pathParent ).getName();
			final boolean isLastSegment = pathChild.isEmpty();

			while ( treeQueue.next() )
			{
				final FileMode2 mode = treeQueue.getMode();
				// Before the last component, only subtrees are followed; at the last component,
				// trees are skipped unless treeMode is set. For "src/Main.java", the root
				// contributes only a tree named src, and inside it the non-tree Main.java matches.
				if ( !isLastSegment && mode != FileMode2.TREE || isLastSegment && !treeMode && mode == FileMode2.TREE )
				{
					continue;
				}

				final String name = treeQueue.getName();
				if ( caseInsensitive && !name.equalsIgnoreCase( baseName ) || !caseInsensitive && !name.equals( baseName ) )
				{
					continue;
				}

				// The path is built from the names stored in the tree, so a case-insensitive match
				// returns the tree's own spelling.
				final FilePathSpec baseChildPath = basePath.child( name );
				final ObjectKey entryHash = treeQueue.getObjectId();
				if ( entryHash == null )
				{
					continue;
				}

				if ( isLastSegment )
				{
					return new EntryRecord( baseChildPath, entryHash, Preconditions.checkNotNull( mode ) );
				}
				else
				{
					// If this subtree has no match, scanning continues, because under
					// case-insensitive matching siblings such as "Src" and "src" can both match.
					final EntryRecord childEntryRecord = findEntry( pathChild, baseChildPath, caseInsensitive, treeMode, entryHash, treeQueue, objectSource );
					if ( childEntryRecord != null )
					{
						return childEntryRecord;
					}
				}
			}

			return null;
		}
		finally
		{
			treeQueue.release();
		}
	}

	@Nullable
	public static ObjectKey resolveSpec( @NotNull String spec, @NotNull ObjectStore objectStore, @NotNull RefDirectory refDirectory ) throws LookupException, MissingObjectException2, IoFailureException, ConfigException3
	{
		if ( ObjectKeyFactory.isObjectKey( spec ) )
		{
			// A full object key is parsed directly, without checking that the object exists.
			return ObjectKeyFactory.parse( spec );
		}
		// For "abc1:docs/a.txt", base is "abc1" and the path is "docs/a.txt". Java's split drops a
		// trailing empty part, so "abc1:" takes the one-part branch, while two or more colons with
		// text between them return null.
		final String[] split = spec.split( ":" );
		final String base = split[ 0 ];
		if ( split.length == 1 )
		{
			return findUniqueObject( base, objectStore );
		}
		if ( split.length != 2 )
		{
			return null;
		}

		final FilePathSpec filePathSpec = FilePathSpec.parse( split[ 1 ] );
		// The base is tried first as a unique hex prefix and only then as a ref name.
		final ObjectKey sha1 = findUniqueObject( base, objectStore );
		if ( sha1 != null )
		{
			return resolveInTree( new CommitPath( sha1, filePathSpec ), new PackedObjectSource( objectStore ) );
		}
		final GitRef ref = refDirectory.findRef( base );
		if ( ref != null )
		{
			return resolveInTree( new CommitPath( ref.getObjectId(), filePathSpec ), new PackedObjectSource( objectStore ) );
		}
		return null;
	}

	@Nullable
	private static ObjectKey findUniqueObject( @NotNull final String s, @NotNull final ObjectStore objectStore ) throws LookupException
	{
		byte[] prefix;
		try
		{
			prefix = ByteParsing.parseHexPrefix( s );
		}
		catch ( final LookupException e )
		{
			return null;
		}

		final Set<ObjectKey> set = new HashSet<ObjectKey>();
		objectStore.findByPrefix( prefix, object -> set.add( (ObjectKey)object ) );
		if ( set.size() != 1 )
		{
			return null;
		}
		return set.iterator().next();
	}

	@Nullable
	private static ObjectKey resolveInTree( @NotNull CommitPath commitPath, @NotNull ObjectSource objectSource ) throws MissingObjectException2, IoFailureException, ConfigException3
	{
		// Reads the commit to get its tree, then searches case-sensitively with treeMode false, so
		// a path naming a directory yields null.
		final ObjectKey sha1 = new ObjectParser( null, null ).readCommit( commitPath.getCommitId(), objectSource, false, CommitMessageParser.DEFAULT ).getTreeId();
		final EntryRecord entry = findEntry( commitPath.getPath(), FilePathSpec.ROOT, false, false, sha1, new TreeQueue( 16 ), objectSource );
		return (entry != null) ? entry.getHash() : null;
	}
}
