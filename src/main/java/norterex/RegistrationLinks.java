/*
 * Immutable result of RegistrationProvider: whether a license code exists, the title text, and two
 * URLs.
 */
package norterex;

public class RegistrationLinks
{
	public final boolean registered;
	public final String title;
	public final String purchaseUrl;
	public final String registerUrl;

	protected RegistrationLinks(
		boolean registered,
		String title,
		String purchaseUrl,
		String registerUrl )
	{
		this.registered = registered;
		this.title = title;
		this.purchaseUrl = purchaseUrl;
		this.registerUrl = registerUrl;
	}
}
