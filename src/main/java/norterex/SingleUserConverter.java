package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts a repository into one where all commits use the same name and email as author and committer.
 */
public class SingleUserConverter
{
	/**
	 * Logger interface used for status messages.
	 */
	static final Logger log = LoggerFactory.getLogger("norterex.hobby.convertRepositoryToSingleUser");

	/**
	 * Convert the repository in <code>source</code> into a single-user one using
	 * the specified name and email in <code>target</code>.
	 *
	 * @param source source directory containing the git repository
	 * @param target target directory in which to create the repository
	 * @param name   name to use for the user, or <code>null</code> to use the
	 *               <code>user.name</code> property of the git configuration
	 * @param email  email to use for the user, or <code>null</code> to use the
	 *               <code>user.email</code> property of the git configuration
	 * @param cmd    command used to execute <code>git</code>
	 * @throws RepoException if anything goes wrong
	 */
	@SneakyThrows
	public static void convertRepository(
		@NotNull Path source,
		@NotNull Path target,
		@Nullable String name,
		@Nullable String email,
		@NotNull ProcessCommand cmd)
	{
		if (Objects.equals(source, target))
		{
			throw new RepoException(
				"Target directory '" + target + "' must be different from source directory '" + source + "'.");
		}

		if (Files.exists(target))
		{
			throw new RepoException(
				"Target directory '" + target + "' already exists.");
		}

		GitConfig2 gitConfig = ConfigFiles.open(source, false);

		// Determine name and email to use
		if (name == null)
		{
			name = gitConfig.getString("user", null, "name");
			if (name == null)
			{
				throw new RepoException("Could not determine " + "user.name" + " from " + gitConfig.getPath());
			}
		}

		if (email == null)
		{
			email = gitConfig.getString("user", null, "email");
			if (email == null)
			{
				throw new RepoException("Could not determine " + "user.email" + " from " + gitConfig.getPath());
			}
		}

		// Step 1: Copy source directory via FileVisitor into the target directory
		try
		{
			Files.createDirectory(target);
			copyDirectory(source, target);
		} catch (IOException e)
		{
			throw new RepoException(e);
		}

		// Step 2: Rewrite the commits
		log.info("Converting repository '" + source + "' to '" + target + "' using name '" + name + "' and email '" + email + "'");
		rewriteRepository(target, name, email, cmd);

		// Step 3: Run 'git gc'
		runGit(target, new ProcessContext2("gc"), cmd);

		// Step 4: Run 'git pack-refs'
		runGit(target, new ProcessContext2("pack-refs"), cmd);
	}


	/**
	 * Rewrite the commits from the git repository in the directory <code>target</code> to use the
	 * specified name and email as the user identity.
	 *
	 * @param target target directory with the git repository
	 * @param name   name for the user
	 * @param email  email for the user
	 * @param cmd    command used to execute <code>git</code>
	 * @throws RepoException if anything goes wrong
	 */
	private static void rewriteRepository(@NotNull Path target, @NotNull String name, @NotNull String email, @NotNull ProcessCommand cmd)
		throws RepoException
	{
		// Open repository and find its objects
		try (Repository3 repo = Repository3.openDirectory(target, ConfigScope2.DEFAULT))
		{
			ObjectIndex index = ObjectIndex.of(repo, false);

			// Collect references
			Set<Ref2> refs = index.getRefs();
			for (Ref2 ref : refs)
			{
				if (ref.isTag())
				{
					// Ensure that this isn't a signed tag
					RefInfo2 tag = index.refInfo(ref);
					if (tag != null && tag.isSigned())
					{
						throw new RepoException(
							"Signed tag '" + ref.getName() + "' can't be converted.");
					}
				}
			}

			// Map from an object to the references referring to it
			Map<ObjectKey, List<Ref2>> refsByCommit = new HashMap<>();

			// Collect references to update them later.
			for (Ref2 ref : refs)
			{
				ObjectKey objectKey = index.objectFor(ref);
				refsByCommit.computeIfAbsent(objectKey, key -> new ArrayList<>()).add(ref);
			}

			// Get commits in topological order
			List<ObjectKey> sorted = topologicalOrder(repo, index);

			// Clone commits
			Map<ObjectKey, ObjectKey> commitAssociations = new HashMap<>(); // maps old commit IDs to new commit IDs

			for (ObjectKey objectKey : sorted)
			{
				log.info("Processing commit '" + objectKey + "'");

				// Clone next commit
				CommitData oldCommit = repo.loadObject(objectKey, CommitMessageParser.PARSER);

				// Author and committer with the new identity
				CommitMeta author = remapIdentity(name, email, oldCommit.getAuthor());
				CommitMeta committer = remapIdentity(name, email, oldCommit.getCommitter());
				List<ObjectKey> parents = new ArrayList<>();

				// Parents are already cloned because of the topological order
				for (ObjectKey parentID : oldCommit.getParents())
				{
					parentID = commitAssociations.get(parentID);
					Preconditions.checkNotNull(parentID);
					parents.add(parentID);
				}

				// Actual copying
				ObjectKey newCommit = repo.createCommit(
					oldCommit.getTreeId(),
					parents,
					author,
					committer,
					oldCommit.getMessage());

				// Update references to point to the newly created commit object.
				ObjectKey oldID = oldCommit.getId();
				commitAssociations.put(oldID, newCommit);
				List<Ref2> oldRefs = refsByCommit.get(oldID);
				if (oldRefs != null)
				{
					// Update all references that used to point to the old commit object.
					for (Ref2 ref : oldRefs)
					{
						ProcessContext2 pctx2 = new ProcessContext2("update-ref");
						pctx2.add("-m");
						pctx2.add("NorteRex Repository Conversion");
						pctx2.add(ref.getFullName());
						pctx2.add(newCommit.getName());

						runGit(target, pctx2, cmd);
					}
				}
			}
		}
	}

	/**
	 * Remap the specified commit metadata to use the specified name and email as the user identity.
	 *
	 * @param name name for the user
	 * @param email email for the user
	 * @param meta commit metadata to remap
	 * @return commit metadata remapped to the new identity, or <code>null</code> if the original metadata was
	 * <code>null</code>
	 */
	@Nullable
	private static CommitMeta remapIdentity(@NotNull String name, @NotNull String email, @Nullable CommitMeta meta)
	{
		// Remap identity by leaving time and timezone unmodified.
		return meta != null ? new CommitMeta(name, email, meta.getTime(), meta.getZone()) : null;
	}

	/**
	 * Run the specified <code>git</code> command.
	 *
	 * @param target target directory containing the git repository
	 * @param cmd    the command to run
	 * @param cmd2   command used to execute <code>git</code>
	 * @throws RepoException if anything goes wrong
	 */
	private static void runGit(@NotNull Path target, @NotNull ProcessContext2 cmd, @NotNull ProcessCommand cmd2)
		throws RepoException
	{
		// Run the command in the target directory.
		cmd2.execute(cmd,
			target,
			null,
			System.out,
			System.err,
			System.in,
			false,
			null,
			LineListener.NONE,
			ProgressMonitor2.NONE,
			List.of());
	}

	/**
	 * Perform a topological sort on the repository's commits in <code>index</code>.
	 *
	 * @param repository the {@link Repository3} to operate on
	 * @param index      {@link ObjectIndex} of the repository
	 * @return List of {@link ObjectKey} ordered topologically
	 */
	@NotNull
	private static List<ObjectKey> topologicalOrder(Repository3 repository, ObjectIndex index)
		throws ConfigException3
	{
		// Build graph with 'id references parent' edges.
		Map<ObjectKey, Set<ObjectKey>> parentsByID = new HashMap<>();
		Map<ObjectKey, Set<ObjectKey>> childrenByID = new HashMap<>();

		Set<ObjectKey> visited = new HashSet<>();

		List<ObjectKey> sorted = new ArrayList<>();

		List<ObjectKey> queue = new ArrayList<>();
		queue.addAll(index.getRoots());

		while (!queue.isEmpty())
		{
			ObjectKey id = queue.remove(0);
			if (!visited.add(id))
			{
				continue;
			}

			CommitSummary oldCommit = repository.requireObjectInfo(id);

			Set<ObjectKey> parents = parentsByID.computeIfAbsent(id, key -> new HashSet<>());
			for (ObjectKey parent : oldCommit.getParents())
			{
				parents.add(parent);

				// Create reverse edge: Parent now also knows the child.
				childrenByID.computeIfAbsent(parent, (key) -> new HashSet<>()).add(id);

				queue.add(parent);
			}
		}

		// Ensure that the graph is consistent: every visited commit has an entry.
		Preconditions.checkState(parentsByID.keySet().equals(visited));

		// Topologically sort the graph, starting with the commits without parents.
		List<ObjectKey> queue2 = new ArrayList<>();
		for (ObjectKey id : parentsByID.keySet())
		{
			if (parentsByID.get(id).isEmpty())
			{
				queue2.add(id);
			}
		}

		while (!queue2.isEmpty())
		{
			ObjectKey id = queue2.remove(0);
			sorted.add(id);

			// Remove all outgoing edges from id.
			Set<ObjectKey> nextNodes = childrenByID.remove(id);
			if (nextNodes != null)
			{
				for (ObjectKey next : nextNodes)
				{
					Set<ObjectKey> parents = parentsByID.get(next);
					parents.remove(id);
					if (parents.isEmpty())
					{
						queue2.add(next);
					}
				}
			}
		}

		Preconditions.checkState(childrenByID.isEmpty());
		return sorted;
	}

	/**
	 * Copy the directory tree from <code>source</code> to <code>target</code>.
	 *
	 * @param source source directory
	 * @param target target directory
	 * @throws IOException                    if some access error or I/O error occurs
	 */
	private static void copyDirectory(@Nullable Path source, Path target) throws IOException
	{
		if (source == null || !Files.exists(source) || !Files.isDirectory(source))
		{
			return;
		}

		Files.walkFileTree(source, new CopyTreeVisitor(source, target));
	}
}
