/*
 * Collects the labeled text lines describing a license for display, plus optional evaluation ids.
 * create reads a LicenseInfo3 and adds fields in a fixed order, which the LinkedHashMap keeps for
 * getEntries. createEmpty gives a summary with no fields whose evaluation ids are the Registry's
 * hardware hashes.
 */
package norterex;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseSummary
{
	public static LicenseSummary create(
		@NotNull LicenseInfo3 info,
		@NotNull String name,
		@Nullable List evaluationIds,
		@Nullable String licenseServer )
	{
		// The field order below is the display order.
		LicenseSummary summary = new LicenseSummary( evaluationIds );

		summary.addField( "Name", name );

		String address = info.getProductName();
		if( address != null )
		{
			summary.addField( "Address", address );
		}

		// Email is always added, as an empty string when there is no email.
		summary.addField( "Email", info.getFirstEmail() );

		// User count is shown only for professional licenses with a non-zero count.
		if( info.getType() == LicenseType.professional
			&& info.getUserCount() != 0 )
		{
			summary.addField( "User Count", String.valueOf( info.getUserCount() ) );
		}

		// A subscription date replaces the free-updates, support, demo and valid-until fields.
		Date subscriptionUntil = info.getSubscriptionUntil();
		if( subscriptionUntil != null )
		{
			summary.addField( "Subscription Until", DateFormats.dateFormat.format( subscriptionUntil ) );
		}
		else
		{
			Date freeUpdatesUntil = info.getFreeUpdatesUntil();
			Date demoUntil = info.getDemoUntil();
			if( freeUpdatesUntil != null )
			{
				String freeUpdatesText;
				if( info.isLifeLong() )
				{
					freeUpdatesText = "Life-long";
				}
				else
				{
					freeUpdatesText = DateFormats.dateFormat.format( freeUpdatesUntil );
				}
				summary.addField( "Free Updates Until", freeUpdatesText );

				Date supportUntil = info.getSupportUntil();
				if( supportUntil != null ) summary.addField( "Support Until", DateFormats.dateFormat.format( supportUntil ) );
			}
			else if( demoUntil != null )
			{
				summary.addField( "Demo Until", DateFormats.dateFormat.format( demoUntil ) );
			}

			Date validUntil = info.getValidUntil();
			if( validUntil != null ) summary.addField( "Valid Until", DateFormats.dateFormat.format( validUntil ) );
		}

		if( licenseServer != null ) summary.addField( "License Server", licenseServer );

		return summary;
	}

	public static LicenseSummary createEmpty()
	{
		LicenseSummary summary = new LicenseSummary( Registry.getInstance().getHardwareHashes() );
		return summary;
	}

	@Nullable
	private final List evaluationIds;

	private final Map fields = new LinkedHashMap();

	private LicenseSummary( @Nullable List evaluationIds )
	{
		this.evaluationIds = evaluationIds;
	}

	@Nullable
	public List getEvaluationIds()
	{
		return evaluationIds;
	}

	public void addField( @NotNull String name, @Nullable String value )
	{
		// Null is stored as an empty string; adding the same name twice fails the check.
		Preconditions.check( fields.put( name, Strings.nullToEmpty( value ) ) == null );
	}

	public Set getEntries()
	{
		// A read-only view that reflects fields added later.
		Set set = Collections.unmodifiableSet( fields.entrySet() );
		return set;
	}
}
