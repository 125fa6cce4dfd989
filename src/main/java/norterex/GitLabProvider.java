/*
 * Implements the GitLab hosting provider: it reports its name and label, builds sessions, editors,
 * accounts and config stores, and checks repositories. Overrides that receive the generic
 * interface types cast them to the GitLab types and delegate to typed helpers such as
 * writeRepositoryUrl, loadRepository and isSameRepository. The four collaborators given to create
 * are kept for the provider's lifetime and passed on to every session, editor and client it
 * builds, while each session or load gets a fresh ApiClient.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GitLabProvider implements HostingProvider {
	final ErrorReporter settings;
	private final HttpClientFactory context;
	final AccountStore license;
	final ServerClient taskRunner;

	public static GitLabProvider create(@NotNull ErrorReporter settings, @NotNull HttpClientFactory context, @NotNull AccountStore license, @NotNull ServerClient taskRunner) {
		return new GitLabProvider(settings, context, license, taskRunner);
	}

	/**
	 * An empty slug passes, because the loop never runs; a null slug throws NullPointerException
	 * on length(). Checking stops at the first disallowed character, so "my-repo_1" passes and "my
	 * repo" fails at the space.
	 */
	public static boolean isValidSlug(String slug) {
		for (int i = 0; i < slug.length(); ++i) {
			if (!isAllowedSlugChar(slug.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	private GitLabProvider(@NotNull ErrorReporter settings, @NotNull HttpClientFactory context, @NotNull AccountStore license, @NotNull ServerClient taskRunner) {
		super();
		this.settings = settings;
		this.context = context;
		this.license = license;
		this.taskRunner = taskRunner;
	}

	@Override
	@NotNull
	public String getName() {
		return "gitlab";
	}

	@Override
	@NotNull
	public String getLabel(boolean shortForm) {
		return "GitLab";
	}

	@NotNull
	public String getHostingName(@NotNull GitLabSettings remote) {
		return this.getLabel(false);
	}

	@Override
	@NotNull
	public HostingProvider2 createSession(@NotNull ProcessContext parentShell) {
		// Each session gets its own ApiClient bound to the caller's ProcessContext.
		ApiClient lowLevelClient = new ApiClient(this.context, parentShell);
		return new GitLabSession(this, lowLevelClient, parentShell);
	}

	@Override
	@NotNull
	public RepositoryActions createEditor(boolean hideProviderSettings, boolean showAppSettingsLink, @NotNull Collection configurations, @NotNull Executor executor, @NotNull ProcessContext parentShell) {
		return new GitLabEditor(hideProviderSettings, this.license, this.settings, this.context, executor, this.taskRunner, parentShell);
	}

	@Nullable
	public HostingProviderPanelFactory createPanel(@NotNull GitLabConfigStore remote, @NotNull RepositorySpec repoSpec, @NotNull HostingProviderStore stateManager) {
		return null;
	}

	public void loadRepository(@NotNull GitLabSettings remote, @NotNull ProcessContext parentShell) throws IOException, RepoException {
		// Must run off the UI thread, since the load makes network calls; the remote's path must
		// be non-null or the precondition check throws.
		ThreadChecker.checkBackgroundThread();
		String path = (String) Preconditions.checkNotNull((Object) remote.getPath());
		GitLabHost host = GitLabHostFactory.create(remote, this.license);
		GitLabClient client = new GitLabClient(host, path, this.settings, new ApiClient(this.context, parentShell), this.taskRunner, parentShell);
		GitLabRepositoryLoader loader = new GitLabRepositoryLoader(client);
		// The loader's callback is attached to the remote before load() runs.
		remote.setCallback(loader.getCallback());
		loader.load();
	}

	@Override
	@NotNull
	public ActivationResult getStore() {
		List columns = new ArrayList();
		columns.add(new NameColumn3(this, "Name"));
		columns.add(new NamespaceColumn(this, "Namespace"));
		// Two columns are offered, Name and Namespace.
		return new ActivationResult(columns, Collections.emptyList(), 1);
	}

	public void writeRepositoryUrl(@NotNull GitLabConfigStore remote, @NotNull Output textOutput) {
		// Writes root URL and path joined by a single slash, each part only when present: root URL
		// and path "group/proj" give "<url>/group/proj", only a path gives "group/proj", and
		// neither writes nothing.
		RemoteUrl rootUrl = remote.getUrl();
		String path = Strings.nullIfEmpty(remote.getPath());
		if (rootUrl != null) {
			textOutput.write(rootUrl.format(false));
		}

		if (rootUrl != null && path != null) {
			textOutput.write("/");
		}

		if (path != null) {
			textOutput.write(path);
		}

	}

	@Override
	@NotNull
	public GitLabSettings createAccount(@NotNull Object configStore) {
		return new GitLabSettings(configStore);
	}

	@Override
	@NotNull
	public RemoteConfigAdapter createSettings(@NotNull RepositorySpec repository) {
		return new GitLabConfigStore(null, repository);
	}

	@Override
	@NotNull
	public RemoteConfigAdapter createSettingsFrom(@NotNull Preferences settings, @NotNull RepositorySpec repository) {
		return new GitLabConfigStore(settings, repository);
	}

	public boolean isSameRepository(@NotNull GitLabDescriptor r1, @NotNull GitLabDescriptor r2) {
		// Repositories match only when both path and host are equal; Objects.equals treats two
		// nulls as equal.
		return Objects.equals(r1.getPath(), r2.getPath()) && Objects.equals(r1.getHost(), r2.getHost());
	}

	@Override
	public boolean supports(@NotNull RemoteUrl remoteUrl) {
		String host = remoteUrl.getHost(true);
		return host != null && host.toLowerCase().contains("gitlab.com");
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	// ASCII digits, upper- and lower-case letters, '-' or '_'
	private static boolean isAllowedSlugChar(char ch) {
		return Bounds.between(48L, ch, 57L) || Bounds.between(65L, ch, 90L) || Bounds.between(97L, ch, 122L) || "-_".indexOf(ch) >= 0;
	}

	/**
	 * Builds a new list in the same order, wrapping each node with the same contextCount; elements
	 * that are not GitLabNode throw ClassCastException.
	 */
	static List wrapNodes(List nodes, int contextCount) {
		List result = new ArrayList();
		for (GitLabNode node : (List<GitLabNode>) nodes) {
			result.add(new NodeWrapper(node, contextCount));
		}

		return result;
	}

	@Override
	public boolean hasSameParameters(@NotNull RemoteDescriptor first, @NotNull RemoteDescriptor second) {
		// This and the overrides below cast the generic arguments to GitLab types, so passing
		// another provider's objects throws ClassCastException.
		return this.isSameRepository((GitLabDescriptor) first, (GitLabDescriptor) second);
	}

	@Override
	public void loadAccount(@NotNull RemoteConfigAdapter remote, @NotNull Output textOutput) {
		this.writeRepositoryUrl((GitLabConfigStore) remote, textOutput);
	}

	@Override
	public void checkConnection(@NotNull RemoteSettings account, @NotNull ProcessContext parentShell) throws IOException, RepoException {
		this.loadRepository((GitLabSettings) account, parentShell);
	}

	@Override
	@Nullable
	public HostingProviderPanelFactory createPanel(@NotNull RemoteConfigAdapter remote, @NotNull RepositorySpec repoSpec, @NotNull HostingProviderStore stateManager) {
		return this.createPanel((GitLabConfigStore) remote, repoSpec, stateManager);
	}

	@Override
	@NotNull
	public String describeAccount(@NotNull RemoteSettings account) {
		return this.getHostingName((GitLabSettings) account);
	}
}
