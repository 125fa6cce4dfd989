/*
 * Holds one index entry that may need its line endings rewritten: its absolute working-tree path,
 * repository path, index blob id, file mode and newly resolved text/eol attributes.
 */
package norterex;

import java.nio.file.Path;

class PendingEolFix
{
	final Path path;
	final FilePathSpec repoPath;
	final ObjectKey blobId;
	final FileMode2 fileMode;
	final TextEolAttributes eolAttributes;

	public PendingEolFix(Path path, FilePathSpec repoPath, ObjectKey blobId, FileMode2 fileMode, TextEolAttributes eolAttributes)
	{
		this.path = path;
		this.repoPath = repoPath;
		this.blobId = blobId;
		this.fileMode = fileMode;
		this.eolAttributes = eolAttributes;
	}
}
