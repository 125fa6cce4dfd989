/*
 * Names an Azure repository by organization, project and repository, keeping lowercased project
 * and repository keys.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class AzureRepo extends AbstractSourceRef
{
	public AzureRepo( final @NotNull AzureOrganization account, final @NotNull String project, final @NotNull String repo ) {
		// The path spec uses the names in their given case, but the fields are lowercased; with
		// "Org", "Web", "App" getTypeName gives "Org/web/app" and getPath gives "web/app".
		super(FilePathSpec.parse( account.getName() + "/" + project + "/" + repo ), true);
		this.project = project.toLowerCase();
		this.account = account;
		this.repo = repo.toLowerCase();
	}

	@Override
	@NotNull
	public String getName() {
		return repo;
	}

	@Override
	public String getUrl() {
		// Returns only the lowercased project key, the same value as getProjectKey.
		return project;
	}

	@Override
	public String getPath() {
		return project + "/" + repo;
	}

	@Override
	public String getTypeName() {
		return account.getName() + "/" + project + "/" + repo;
	}

	public @NotNull AzureOrganization getAccount() {
		return account;
	}

	public @NotNull String getProjectKey() {
		return project;
	}

	private final @NotNull AzureOrganization account;
	private final @NotNull String            project;
	private final @NotNull String            repo;
}
