/*
 * Reads the licence's purchase date property; null stands for a date that cannot be read.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseDates {

	@Nullable
	public static Date getPurchaseDate( @NotNull LicenseInfo3 license )
	{
		try
		{
			return license.getProperties().getDate( LicenseKeys.purchaseDate(), false );
		}
		catch( ResponseException error )
		{
			return null;
		}
	}

	private LicenseDates()
	{
	}
}
