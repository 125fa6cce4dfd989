/*
 * Contract for a named hosting provider that lists the repositories reachable with given settings,
 * failing with IOException or RepoException.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface HostingProvider2 {
	Logger log = LoggerFactory.getLogger("norterex.hostingProvider");

	String getName();

	List<RepositoryEntry> listRepositories(@NotNull RemoteSettings settings) throws IOException, RepoException;
}
