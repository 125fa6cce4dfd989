/*
 * Rewrites working-tree files whose line endings no longer fit changed .gitattributes.
 * createWithDigest snapshots the current attributes contents and their digest. correctLineEndings
 * later collects them again, returns if the digest is unchanged, and otherwise compares each index
 * entry's text and eol attributes under the snapshot and under the current files. A candidate is
 * kept only if it is a regular or executable file, differs from what checkout would produce, and
 * equals its blob once both are normalized to LF. Kept files are deleted and then checked out
 * again through FileCheckout. Without a snapshot, as from create, every index entry is a
 * candidate.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EolCorrector
{
	private static final Logger log = LoggerFactory.getLogger( "norterex.operation.eolCheckout" );
	private static final BooleanProperty fixEolsProperty = new FixEolsProperty();

	/**
	 * When false, correctLineEndings returns immediately.
	 */
	private final boolean active;

	/**
	 * Attributes file contents from the snapshot, keyed by repository path; null when no snapshot
	 * was taken.
	 */
	@Nullable
	private final Map attributeBlobs;
	@Nullable
	private final byte[] attributesDigest;

	@NotNull
	private final OperationContext settings;
	private final RepositoryHandle repository;
	private final ProcessRunner index;

	@NotNull
	private final TaskMonitor monitor;

	public static EolCorrector create( @NotNull OperationContext settings, @NotNull RepositoryHandle repository, @NotNull ProcessRunner index, @NotNull TaskMonitor monitor ) throws RepoException
	{
		assertNotBare( repository );

		return new EolCorrector( true, null, null, settings, index, repository, monitor );
	}

	public static EolCorrector createWithDigest( @NotNull OperationContext settings, @NotNull RepositoryHandle repository, @NotNull ProcessRunner index, @NotNull TaskMonitor monitor ) throws RepoException
	{
		assertNotBare( repository );

		// Without a HEAD or with the fix-EOLs property off, the corrector is created inactive.
		if ( repository.getHead() == null || !fixEolsProperty.getValue() )
		{
			return new EolCorrector( false, null, null, settings, index, repository, monitor );
		}

		final Map blobs = new HashMap();
		final MessageDigest digest = Repository3.newDigest();
		collectAttributeFiles( repository.getRepository(), ( vb, bs ) ->
		{
			blobs.put( vb, bs );
			digest.update( bs );
		} );

		final byte[] digestBytes = digest.digest();

		return new EolCorrector( true, blobs, digestBytes, settings, index, repository, monitor );
	}

	@NotNull
	public static EolMode eolFromAttribute( @Nullable final AttributeValue value )
	{
		if ( value == null )
		{
			return EolMode.UNDEF;
		}

		if ( value == AttributeValue.SET )
		{
			return EolMode.SET;
		}

		if ( value == AttributeValue.UNSET )
		{
			return EolMode.UNSET;
		}

		if ( value.getName().equalsIgnoreCase( EolMode.LF.getValue() ) )
		{
			return EolMode.LF;
		}

		if ( value.getName().equalsIgnoreCase( EolMode.CRLF.getValue() ) )
		{
			return EolMode.CRLF;
		}

		return EolMode.UNDEF;
	}

	private EolCorrector( boolean active, @Nullable Map attributeBlobs, @Nullable byte[] attributesDigest, @NotNull OperationContext settings, @NotNull ProcessRunner index, @NotNull RepositoryHandle repository, @NotNull TaskMonitor monitor )
	{
		this.active = active;
		this.attributeBlobs = attributeBlobs;
		this.attributesDigest = attributesDigest;
		this.settings = settings;
		this.repository = repository;
		this.index = index;
		this.monitor = monitor;
	}

	public void correctLineEndings( CommandListener listener, ProgressMonitor progress ) throws RepoException
	{
		if ( !this.active )
		{
			return;
		}

		final Map blobs = new HashMap();
		final MessageDigest digest = Repository3.newDigest();
		final Repository3 repo = this.repository.getRepository();

		collectAttributeFiles( repo, ( vb, bs ) ->
		{
			blobs.put( vb, bs );
			digest.update( bs );
		} );

		final byte[] digestBytes = digest.digest();
		// A matching digest means the attributes files are unchanged since the snapshot. With
		// create, attributesDigest is null, so this check never returns early.
		if ( this.attributesDigest != null && Arrays.equals( this.attributesDigest, digestBytes ) )
		{
			return;
		}

		try
		{
			// Without a snapshot, before is null and findEolChanges lists every index entry.
			final List<PendingEolFix> fixesRequired = findEolChanges( repo, this.attributeBlobs != null ? AttributeResolver.create( this.attributeBlobs, repo ) : null, AttributeResolver.create( blobs, repo ) );
			if ( fixesRequired.isEmpty() )
			{
				return;
			}

			progress.setText( "Checking and correcting line-endings..." );

			final List<PendingEolFix> fixesToApply = new ArrayList<>();

			for ( final PendingEolFix f : fixesRequired )
			{
				if ( !Files.isRegularFile( f.path ) )
				{
					// File no longer exists in the working tree.
					continue;
				}

				final FileMode2 mode = f.fileMode;
				// Symlinks, submodules and other modes are never rewritten.
				if ( mode != FileMode2.EXECUTABLE_FILE && mode != FileMode2.REGULAR_FILE )
				{
					continue;
				}

				if ( matchesTargetEol( repo, f ) )
				{
					continue;
				}

				// Content that differs from the blob in more than line endings holds local edits,
				// so it is left alone.
				if ( !isNormalizedEqual( repo, f ) )
				{
					log.debug( "Skipping " + f.path + " due to modifications (targetEol=" + f.eolAttributes.getEol() + ")" );
					continue;
				}

				fixesToApply.add( f );
			}

			if ( fixesToApply.size() <= 0 )
			{
				return;
			}

			final List<FilePathSpec> files = new ArrayList<>();
			try
			{
				for ( final PendingEolFix f : fixesToApply )
				{
					log.debug( "Rewriting " + f.path + " with targetEol=" + f.eolAttributes.getEol() );

					// Files are collected as they are deleted. The finally block runs checkout
					// even when a later delete throws, so every file already removed is written
					// back.
					Files.deleteIfExists( f.path );

					files.add( f.repoPath );
				}
			}
			finally
			{
				final FileCheckout operator = new FileCheckout( this.settings, this.index, this.repository, this.monitor );
				operator.checkout( files, false, listener, progress );
			}
		}
		catch ( IOException e )
		{
			// I/O failures reach callers as RepoException.
			throw new RepoException( e );
		}
	}

	/**
	 * Converts both the working file and the blob to LF and compares them byte by byte, so a
	 * working file "a\r\nb" equals a blob "a\nb".
	 */
	private static boolean isNormalizedEqual( Repository3 repo, PendingEolFix f ) throws IOException, RepoException
	{
		try ( final BufferedInputStream original = new BufferedInputStream( Files.newInputStream( f.path ) ) )
		{
			return (Boolean)Repository3.requireObjectContent( repo, f.blobId, StreamTask.of( ( final InputStream processed ) ->
			{
				final InputStream normalizedOriginal = new EolInputStream( new BufferedInputStream( original ), EolMode.LF );
				final InputStream normalizedProcessed = new EolInputStream( new BufferedInputStream( processed ), EolMode.LF );

				return StreamUtil.contentEquals( normalizedOriginal, normalizedProcessed );
			} ) );
		}
	}

	/**
	 * Compares the working file with the stream that checkout would produce from the blob under
	 * the new attributes.
	 */
	private static boolean matchesTargetEol( Repository3 repo, final PendingEolFix f ) throws IOException, RepoException
	{
		try ( InputStream before = new BufferedInputStream( Files.newInputStream( f.path ) ) )
		{
			return (Boolean)Repository3.requireObjectContent( repo, f.blobId, StreamTask.of( ( InputStream blobContent ) ->
			{
				final AttributeValue eolValue = f.eolAttributes.getEol();
				final AttributeValue textValue = f.eolAttributes.getText();
				final InputStream after;
				try
				{
					after = wrapForCheckout( repo, f.blobId, eolValue, textValue, blobContent );
				}
				catch ( RepoException e )
				{
					// Wrapped so that it can leave the stream callback, which only throws
					// IOException.
					throw new IOException( e );
				}
				return StreamUtil.contentEquals( before, after );
			} ) );
		}
	}

	/**
	 * Chooses the checkout transform. Any eol other than UNSET forces text. Text SET applies the
	 * eol; text UNSET leaves bytes as they are; text "auto" reads the blob a second time and
	 * leaves binary content unchanged. With text undefined, core.autocrlf false or input leaves
	 * bytes unchanged and any other value gives CRLF. For example, eol=crlf with no text value is
	 * treated as text and yields CRLF.
	 */
	private static InputStream wrapForCheckout( Repository3 repo, ObjectKey blobId, final AttributeValue eolValue, AttributeValue textValue, InputStream blobContent ) throws RepoException
	{
		if ( eolValue != null && eolValue != AttributeValue.UNSET )
		{
			textValue = AttributeValue.SET;
		}

		if ( textValue == AttributeValue.SET )
		{
			return wrapWithEol( eolValue, repo.getConfig2(), blobContent );
		}
		else if ( textValue == AttributeValue.UNSET )
		{
			return blobContent;
		}
		else if ( AttributeValue.of( "auto" ).equals( textValue ) )
		{
			// Keep unchanged if file is binary.
			final boolean isBinary = (Boolean)Repository3.requireObjectContent( repo, blobId, ( InputStream stream ) -> Repository3.isBinaryStream( stream ) );
			if ( isBinary )
			{
				return blobContent;
			}

			return wrapWithEol( eolValue, repo.getConfig2(), blobContent );
		}
		else
		{
			final AutoCrlf autoCrlf = AutoCrlf.fromConfig( repo.getConfig2() );
			if ( autoCrlf == AutoCrlf.FALSE || autoCrlf == AutoCrlf.INPUT )
			{
				return blobContent;
			}
			else
			{
				return new EolInputStream( blobContent, EolMode.CRLF );
			}
		}
	}

	/**
	 * An explicit eol attribute wins; otherwise core.eol from the config is used, and a missing
	 * core.eol gives UNDEF.
	 */
	private static InputStream wrapWithEol( @Nullable AttributeValue eolValue, @NotNull Config2 config, @NotNull InputStream blobContent )
	{
		EolMode eol = explicitEol( eolValue );
		if ( eol == null )
		{
			final String coreEol = config.getString( "core", null, "eol" );
			eol = eolFromString( coreEol );
		}
		return new EolInputStream( blobContent, eol );
	}

	@NotNull
	private static EolMode eolFromString( @Nullable String s )
	{
		return eolFromAttribute( s == null ? null : AttributeValue.of( s ) );
	}

	@Nullable
	private static EolMode explicitEol( @Nullable AttributeValue value )
	{
		if ( value == null || value == AttributeValue.UNSET )
		{
			return null;
		}
		else if ( value == AttributeValue.SET )
		{
			return EolMode.LF;
		}
		else
		{
			return eolFromAttribute( value );
		}
	}

	/**
	 * Walks every index entry and passes on only those named .gitattributes. An existing
	 * working-tree copy is preferred, so edits not yet staged count; otherwise the indexed blob is
	 * read. Contents arrive in index order, and that order determines the digest.
	 */
	private static void collectAttributeFiles( @NotNull Repository3 repo, @NotNull BiConsumer<FilePathSpec, byte[]> consumer )
	{
		final CommitCollector collector = new CommitCollector();
		final Path root = repo.requireWorkTreeDir();
		IndexFileReader.read( repo.getIndexFile(), ( bytes, stage, objectId, assumeValid, entryFlags, skipWorkTree, intendToAdd, fsMonitorValid, mode, lastModified, size, nameLength, stage1 ) ->
		{
			final FilePathSpec filePath = collector.create( bytes, bytes.length );
			if ( !filePath.getName().equals( ".gitattributes" ) )
			{
				return true;
			}

			final byte[] content;
			final Path workTreePath = root.resolve( filePath.getPath() );
			if ( Files.isRegularFile( workTreePath ) )
			{
				content = Files.readAllBytes( workTreePath );
			}
			else
			{
				content = (byte[])repo.readContent( objectId, ( InputStream stream ) -> StreamTask.readAll( stream ), true );
			}

			consumer.accept( filePath, content );

			return true;
		}, false );
	}

	/**
	 * Resolves each index entry's attributes with after. When before is given, entries whose text
	 * and eol pass the CompareUtils.a checks are skipped. Each remaining entry records its
	 * absolute path, index blob id, mode and new attributes.
	 */
	private static List findEolChanges( @NotNull Repository3 repo, @Nullable AttributeResolver before, @NotNull AttributeResolver after )
	{
		final CommitCollector collector = new CommitCollector();
		final List result = new ArrayList();

		final Path root = repo.requireWorkTreeDir();
		IndexFileReader.read( repo.getIndexFile(), ( bytes, stage, objectId, assumeValid, entryFlags, skipWorkTree, intendToAdd, fsMonitorValid, mode, lastModified, size, nameLength, stage1 ) ->
		{
			final FilePathSpec filePath = collector.create( bytes, bytes.length );
			final TextEolAttributes a2 = after.resolve2( filePath );

			if ( before != null )
			{
				final TextEolAttributes a1 = before.resolve2( filePath );
				if ( CompareUtils.a( a1.getText(), a2.getText() ) && CompareUtils.a( a1.getEol(), a2.getEol() ) )
				{
					// No change in relevant attributes.
					return true;
				}
			}

			result.add( new PendingEolFix( FileUtil.resolve( root, filePath.getPath() ), filePath, objectId, mode, a2 ) );

			return true;
		}, false );

		return result;
	}

	/**
	 * Both factories call this, because rewriting needs a working tree.
	 */
	private static void assertNotBare( RepositoryHandle repository ) throws RepoException
	{
		if ( repository.isBare() )
		{
			throw new RepoException( "Repository " + repository.getRoot() + " is bare." );
		}
	}
}
