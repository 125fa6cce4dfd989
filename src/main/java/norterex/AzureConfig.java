/*
 * Read-only view of an Azure remote: its root URL, user id and account set.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AzureConfig extends RemoteDescriptor
{
	@Nullable RemoteUrl getRootUrl();

	@Nullable String getUserId();
	@NotNull Set getAccounts();
}
