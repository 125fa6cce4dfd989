/*
 * Builds RegistrationLinks from a subclass-supplied license code and URL builders.
 * createRegistration picks the unregistered shape when there is no code and otherwise delegates to
 * createRegistrationFor. Both shapes put the fixed non-commercial register link in the registerUrl
 * slot, with params appended after "?".
 */
package norterex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RegistrationProvider
{
	@Nullable
	protected abstract String getLicenseCode();

	protected abstract String buildPurchaseUrl( String encodedLicenseCode, String params );

	protected abstract String buildRegisterUrl( String params );

	protected RegistrationProvider()
	{
	}

	@NotNull
	public RegistrationLinks createRegistration(
		String params )
	{
		String licenseCode = getLicenseCode();

		// Without a license code, the purchaseUrl slot holds buildRegisterUrl's result.
		if( licenseCode == null ) return new RegistrationLinks(
			false,
			RegistrationTexts.title( false ),
			buildRegisterUrl( params ),
			buildRegisterLink( params ) );

		RegistrationLinks data = createRegistrationFor( params, licenseCode );
		return data;
	}

	@NotNull
	public RegistrationLinks createRegistrationFor(
		String params,
		@NotNull String licenseCode )
	{
		String title = RegistrationTexts.title( true );
		// The code is form-encoded as UTF-8 before use, e.g. "A B+C" becomes "A+B%2BC"; params are
		// passed through unchanged.
		String purchaseUrl = buildPurchaseUrl(
			URLEncoder.encode( licenseCode, StandardCharsets.UTF_8 ),
			params );
		String registerUrl = buildRegisterLink( params );

		return new RegistrationLinks(
			true,
			title,
			purchaseUrl,
			registerUrl );
	}

	private String buildRegisterLink( String params )
	{
		return "https://www.vendor.example/register-non-commercial/?" + params;
	}
}
