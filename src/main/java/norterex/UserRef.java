package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitHub user by login: the viewer, a pull request's author, assignee or requested reviewer.
 */
public final class UserRef implements UserIdentity {
	@NotNull
	private final String login;

	public UserRef(@NotNull String login) {
		this.login = login;
	}

	@NotNull
	public String getLogin() {
		return login;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UserRef other && other.login.equals(login);
	}

	@Override
	public int hashCode() {
		return login.hashCode();
	}

	@Override
	public String toString() {
		return login;
	}
}
