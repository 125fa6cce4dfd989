/*
 * Resolves the text and eol attributes for repository paths from a given set of .gitattributes
 * contents. create parses each supplied content, keyed by the attributes file's own path, adds it
 * to a rule stack and stores the resulting rule under that file's directory; the root is seeded
 * with a rule parsed from empty input. resolve2 looks up the nearest directory that has a rule,
 * optionally wraps it in a rule built from info/attributes, and applies it to the path. The
 * repository's ignore-case setting is read once and used for every parse.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AttributeResolver
{
	private final Map nodes;

	public static AttributeResolver create(Map bl, Repository3 r) throws IOException
	{
		final AttributeResolver resolver = new AttributeResolver(r);
		// Seeding the root guarantees that nodeFor's walk up the parents ends at an entry in the
		// map.
		resolver.nodes.put(FilePathSpec.ROOT, new AttributeRule(GitAttributes.parse(new ByteArrayInputStream(new byte[0]), resolver.coreAttributes), "", (AttributeRule)null));
		final AttributeRuleStack tree = new AttributeRuleStack();

		// Keys are visited in sorted order, so the rule stack receives the attributes files in a
		// fixed order that does not depend on map iteration.
		for(FilePathSpec key : (List<FilePathSpec>)Lists.sorted(bl.keySet(), NaturalComparator.INSTANCE)) {
			byte[] content = (byte[])bl.get(key);
			GitAttributes f = GitAttributes.parse(new ByteArrayInputStream(content), resolver.coreAttributes);
			FilePathSpec parent = key.getParent();
			AttributeRule node = tree.addRule(parent.getPath(), f);
			resolver.nodes.put(parent, node);
		}

		return resolver;
	}

	private final boolean coreAttributes;
	private final GitAttributes infoAttributes;

	private AttributeResolver(Repository3 repo) throws IOException
	{
		this.nodes = new HashMap();
		this.coreAttributes = GitAttributes2.isIgnoreCase(repo);
		this.infoAttributes = loadInfoAttributes(repo, this.coreAttributes);
	}

	public TextEolAttributes resolve2(@NotNull FilePathSpec path)
	{
		final TextEolAttributes result = new TextEolAttributes();

		final AttributeRule node = withParent(this.nodeFor(path.getParent()), this.infoAttributes);
		if (node != null)
		{
			node.apply(path.getPath(), result);
		}

		return result;
	}

	/**
	 * Walks up the parents until a directory with a rule is found, then caches that rule under
	 * each directory it passed. For example, with a rule only at a, looking up a/b/c stores a's
	 * rule under a/b and a/b/c.
	 */
	private AttributeRule nodeFor(@NotNull FilePathSpec dir)
	{
		AttributeRule cachedNode = (AttributeRule)this.nodes.get(dir);
		if (cachedNode != null)
		{
			return cachedNode;
		}

		cachedNode = this.nodeFor(dir.getParent());
		this.nodes.put(dir, cachedNode);
		return cachedNode;
	}

	private static AttributeRule withParent(AttributeRule node, GitAttributes attributes)
	{
		// A missing or empty info/attributes returns the node unchanged instead of adding an empty
		// layer.
		return attributes != null && !attributes.isEmpty() ? new AttributeRule(attributes, "", node) : node;
	}

	@Nullable
	private static GitAttributes loadInfoAttributes(Repository3 repo, boolean coreAttributes) throws IOException
	{
		final Path infoAttributesFile = repo.getAdminPath().resolve("info/attributes");

		try
		{
			try (InputStream is = Files.newInputStream(infoAttributesFile))
			{
				return GitAttributes.parse(is, coreAttributes);
			}
		}
		catch (NoSuchFileException e)
		{
			// A missing info/attributes file is not an error; any other I/O failure propagates to
			// the caller.
			return null;
		}
	}
}
