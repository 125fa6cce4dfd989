package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitHub repository: {@code <owner>/<name>}, the owner a user or an organization, and its web page.
 */
public final class RepositoryModel extends AbstractSourceRef {
	@NotNull
	private final String owner;
	@NotNull
	private final String name;
	@NotNull
	private final RemoteUrl webUrl;

	public RepositoryModel(@NotNull String owner, @NotNull String name, @NotNull RemoteUrl webUrl) {
		super(FilePathSpec.parse(owner + "/" + name), false);
		this.owner = owner;
		this.name = name;
		this.webUrl = webUrl;
	}

	@Override
	@NotNull
	public String getName() {
		return name;
	}

	@Override
	@NotNull
	public String getUrl() {
		return webUrl.format(false);
	}

	@Override
	@NotNull
	public String getPath() {
		return getOriginal().getPath();
	}

	@Override
	@NotNull
	public String getTypeName() {
		return "GitHub repository";
	}

	/**
	 * @return the owner's login, by which GitHub finds the organization
	 */
	@NotNull
	public String getOrganizationId() {
		return owner;
	}

	@NotNull
	public String getOrganizationName() {
		return owner;
	}
}
