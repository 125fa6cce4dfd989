/*
 * Callback interface whose single method receives remote settings paired with a hosting provider.
 */
package norterex;

public interface ProviderSuccessListener
{
	void success(RemoteSettings settings, HostingProvider provider);
}
