/*
 * Walks a refs directory tree and hands each ref file to its owning RefDirectory for parsing. Each
 * visited file gets a slash-separated name relative to refsDir, and lock files and names on the
 * wrong side of the worktree filter are skipped. Regular files are read by owner.readRefFileAt,
 * which fills the three shared lists passed in at construction. The walk is never stopped early.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

class RefFileVisitor extends SimpleFileVisitor {
    final Path refsDir;
    /**
     * Null keeps every ref; TRUE or FALSE keeps only names whose isWorktreeRef result equals it.
     */
    final Boolean filter;
    final List refs;
    final List symrefs;
    final List broken;
    final RefDirectory owner;

    RefFileVisitor(RefDirectory owner, Path refsDir, Boolean filter, List refs, List symrefs, List broken) {
        this.owner = owner;
        this.refsDir = refsDir;
        this.filter = filter;
        this.refs = refs;
        this.symrefs = symrefs;
        this.broken = broken;
    }

    public FileVisitResult visitRefFile(Path file, BasicFileAttributes attributes) throws IOException {
        // Converts the platform separator so names match on any OS; e.g. refsDir\refs\heads\main
        // on Windows becomes "refs/heads/main".
        String name = this.refsDir.relativize(file).toString().replace(File.separatorChar, '/');
        if (name.endsWith(".lock")) {
            return FileVisitResult.CONTINUE;
        } else if (this.filter != null && this.filter != RefDirectory.isWorktreeRef(name)) {
            return FileVisitResult.CONTINUE;
        } else {
            // Directories and other non-regular entries fall through to CONTINUE without being
            // read.
            if (attributes.isRegularFile()) {
                this.owner.readRefFileAt(name, file, this.refs, this.symrefs, this.broken);
            }

            return FileVisitResult.CONTINUE;
        }
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attributes) throws IOException {
        // The raw SimpleFileVisitor passes Object, so the cast to Path is what routes the walk
        // into visitRefFile.
        return this.visitRefFile((Path)file, attributes);
    }
}
