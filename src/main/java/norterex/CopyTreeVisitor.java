/*
 * Mirrors a directory tree from source into target as a SimpleFileVisitor: each directory is
 * created at its matching target path with its timestamp copied before its contents are visited,
 * and each file is copied via StreamUtil. Both callbacks map paths through resolveTarget, so every
 * visited path must lie under source.
 */
package norterex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Clones a source directory tree to a target directory tree while preserving last modification time.
 */
class CopyTreeVisitor extends SimpleFileVisitor<Path>
{
	final Path source;
	final Path target;

	CopyTreeVisitor(Path source, Path target)
	{
		this.source = source;
		this.target = target;
	}

	public FileVisitResult enterDirectory(Path directory, BasicFileAttributes attributes) throws IOException
	{
		SingleUserConverter.log.info("Copying directory '" + directory + "'");

		// Create target directory.
		Path newDirectory = resolveTarget(directory);
		// createDirectories succeeds when the directory already exists, and the source root itself
		// maps to target.
		Files.createDirectories(newDirectory);
		// Preserve timestamp
		Files.setLastModifiedTime(newDirectory, Files.getLastModifiedTime(directory));

		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult copyFile(Path nextFile, BasicFileAttributes attributes) throws IOException
	{
		Path newFile = resolveTarget(nextFile);
		StreamUtil.copy(nextFile, newFile, true);
		// SimpleFileVisitor's default returns CONTINUE, so the walk goes on.
		return super.visitFile(nextFile, attributes);
	}

	private Path resolveTarget(Path nextFile)
	{
		// Example: source /a and file /a/b/c.txt give b/c.txt, which resolves to target/b/c.txt.
		Path relative = source.relativize(nextFile);
		return target.resolve(relative);
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
	{
		return copyFile(file, attributes);
	}

	@Override
	public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException
	{
		return enterDirectory(directory, attributes);
	}
}
