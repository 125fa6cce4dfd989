/*
 * Turns a license server's ResponseData into an immutable license record and offers a fixed-shape
 * evaluation record as well. parse validates which dates are present, derives the LicenseType from
 * an explicit argument or the response's type name, and reads emails, counts and support flags
 * before calling the private constructor. The whole ResponseData is kept as properties, and later
 * getters such as isLifeLong, getAddOn, getActivationKey and getLicenseId read raw keys from it
 * rather than from parsed fields.
 */
package norterex;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseInfo3 implements AccountStore
{
	/**
	 * Builds an evaluation record with only the two given dates, no emails, one user, zero seats,
	 * an empty product name and machine id, and an empty ResponseData, so every properties-based
	 * getter finds no keys.
	 */
	static LicenseInfo3 createEvaluation(
		@NotNull Date demoUntil,
		@NotNull Date validUntil )
	{
		LicenseInfo3 info =
			new LicenseInfo3(
				LicenseType.evaluation,
				null,
				null,
				null,
				"",
				List.of(),
				null,
				validUntil,
				null,
				demoUntil,
				null,
				null,
				null,
				1,
				0,
				false,
				"",
				new ResponseData() );

		return info;
	}

	/**
	 * Parses a response into a record; an explicit type wins over the response's type name, and an
	 * unusable response raises ResponseException.
	 */
	static LicenseInfo3 parse( ResponseData data, @Nullable LicenseType type )
		throws ResponseException
	{
		// An explicit type may be null or a non-professional type; professional is reached only by
		// derivation from the response.
		Preconditions.check( type != LicenseType.professional );

		Date freeUpdatesUntil = data.getDate( LicenseKeys.freeUpdatesUntil(), true );
		Date demoUntil = data.getDate( LicenseKeys.demoUntil(), true );
		Date validUntil = data.getDate( LicenseKeys.validUntil(), true );
		Date evaluationUntil = data.getDate( LicenseKeys.evaluationUntil(), true );
		Date lifeLongUntil = data.getDateTime( LicenseKeys.lifeLongUntil() );
		String subscriptionId = data.getString( LicenseKeys.subscriptionId() );

		// Rejects a response that has none of the free-updates, demo, valid or life-long dates and
		// no explicit type; evaluationUntil alone does not make a response acceptable.
		if( freeUpdatesUntil == null
			&& demoUntil == null
			&& validUntil == null
			&& lifeLongUntil == null
			&& type == null ) throw new ResponseException();
		// A subscription must come with both a free-updates date and a valid-until date.
		if( subscriptionId != null
			&& ( freeUpdatesUntil == null
			|| validUntil == null ) )
		{
			throw new ResponseException();
		}

		// Without an explicit type the license counts as professional, unless the type name says otherwise
		String typeName = data.getString( LicenseKeys.type() );
		LicenseType licenseType;
		if( type != null )
		{
			licenseType = type;
		}
		else if( typeName != null
			&& !typeName.equalsIgnoreCase( "professional" )
			&& ( !typeName.equalsIgnoreCase( "commercial" ) || ( freeUpdatesUntil == null && demoUntil == null && validUntil == null ) ) )
		{
			// Reached for any type name other than professional, and for commercial only when all
			// three short dates are null; e.g. name "commercial" with freeUpdatesUntil set stays
			// professional, while name "trial" with demoUntil set becomes evaluation and without
			// it nonCommercial.
			if( demoUntil != null )
			{
				licenseType = LicenseType.evaluation;
			}
			else
			{
				licenseType = LicenseType.nonCommercial;
			}
		}
		else
		{
			licenseType = LicenseType.professional;
		}

		// The machine id is the serialized data node when present, otherwise the error node's
		// text, otherwise empty, so it is never null.
		String machineId;
		JsonNode dataNode = data.getData();
		JsonNode errorNode = data.getErrors();
		if( dataNode != null )
		{
			machineId = dataNode.toString();
		}
		else if( errorNode != null )
		{
			machineId = errorNode.asText();
		}
		else
		{
			machineId = "";
		}

		String emailsText = data.getString( LicenseKeys.emails() );
		// The stored emails are tab-separated in one string; a missing value gives an empty list.
		List emails = emailsText != null ?
			Strings.split( emailsText, "\t", false )
			: Collections.emptyList();

		Date subscriptionDate = data.getDate( LicenseKeys.subscriptionUntil(), true );
		// The subscription end date is dropped unless a subscription id is also present.
		Date subscriptionUntil = subscriptionId != null
			? subscriptionDate
			: null;

		// The current user-count key is tried first, then the legacy key, and 0 when neither is
		// present.
		Integer userCountObj = data.getInteger( LicenseKeys.userCount(), data.getInteger( LicenseKeys.legacyUserCount(), (Integer)null ) );
		int userCount = userCountObj != null ? userCountObj : 0;

		Integer seatsObj = data.getInteger( LicenseKeys.seats(), (Integer)null );
		int seats = seatsObj != null ? seatsObj : 0;

		// Without a subscription, legacy seats replace the response's validUntil with a fixed
		// date; a parse failure of that date surfaces as ResponseException.
		if( subscriptionUntil == null && LicenseSeats.hasLegacySeats( seats ) )
		{
			try
			{
				validUntil = ResponseData.parseDate(
					"2024-01-31",
					true );
			}
			catch( ParseException error )
			{
				throw new ResponseException( error );
			}
		}

		LicenseInfo3 info = new LicenseInfo3(
			licenseType,
			data.getString( LicenseKeys.deployment() ),
			data.getString( LicenseKeys.licensee() ),
			data.getString( LicenseKeys.company() ),
			data.getString( LicenseKeys.productName() ),
			emails,
			freeUpdatesUntil,
			validUntil,
			evaluationUntil,
			demoUntil,
			data.getDate( LicenseKeys.supportUntil(), true ),
			subscriptionUntil,
			lifeLongUntil,
			userCount,
			seats,
			data.getBoolean( LicenseKeys.extendedSupport(), false ),
			machineId,
			data );

		return info;
	}

	@NotNull
	private final LicenseType type;

	private final String deployment;

	private final String licensee;

	private final String company;

	private final String productName;

	private final List emails;

	private final Date freeUpdatesUntil;

	private final Date demoUntil;

	private final Date validUntil;

	private final Date evaluationUntil;

	private final Date supportUntil;

	private final Date subscriptionUntil;

	private final Date lifeLongUntil;

	private final boolean extendedSupport;

	private final int userCount;

	private final int seats;

	/**
	 * The full response, kept for key lookups that have no dedicated field.
	 */
	private final ResponseData properties;

	private final String machineId;

	private LicenseInfo3(
		@NotNull LicenseType type,
		@Nullable String deployment,
		@Nullable String licensee,
		@Nullable String company,
		@Nullable String productName,
		@NotNull List emails,
		@Nullable Date freeUpdatesUntil,
		@Nullable Date validUntil,
		@Nullable Date evaluationUntil,
		@Nullable Date demoUntil,
		@Nullable Date supportUntil,
		@Nullable Date subscriptionUntil,
		@Nullable Date lifeLongUntil,
		int userCount,
		int seats,
		boolean extendedSupport,
		String machineId,
		ResponseData properties )
	{
		this.type = type;
		this.deployment = deployment;
		this.licensee = licensee;
		this.company = company;
		this.productName = productName;
		this.emails = emails;
		this.freeUpdatesUntil = freeUpdatesUntil;
		this.evaluationUntil = evaluationUntil;
		this.demoUntil = demoUntil;
		this.validUntil = validUntil;
		this.supportUntil = supportUntil;
		this.subscriptionUntil = subscriptionUntil;
		this.lifeLongUntil = lifeLongUntil;
		this.userCount = userCount;
		this.seats = seats;
		this.extendedSupport = extendedSupport;
		this.machineId = machineId;
		this.properties = properties;
	}

	@Override
	@NotNull
	public LicenseType getType()
	{
		return type;
	}

	@Nullable
	public String getDeployment()
	{
		return deployment;
	}

	@NotNull
	public String getMachineId()
	{
		return machineId;
	}

	public int getUserCount()
	{
		return userCount;
	}

	public int getSeats()
	{
		return seats;
	}

	@Nullable
	public String getCompany()
	{
		return company;
	}

	@Nullable
	public String getProductName()
	{
		return productName;
	}

	@Nullable
	public String getFirstEmail()
	{
		// Returns the first parsed email, or null when the list is empty.
		return emails.size() >= 1
			? (String)emails.get( 0 )
			: null;
	}

	@Nullable
	public Date getFreeUpdatesUntil()
	{
		return freeUpdatesUntil;
	}

	@Nullable
	public Date getDemoUntil()
	{
		return demoUntil;
	}

	@Nullable
	public Date getValidUntil()
	{
		return validUntil;
	}

	@Nullable
	public Date getEvaluationUntil()
	{
		return evaluationUntil;
	}

	@Nullable
	public Date getSupportUntil()
	{
		return supportUntil;
	}

	@Nullable
	public Date getSubscriptionUntil()
	{
		return subscriptionUntil;
	}

	public ResponseData getProperties()
	{
		return properties;
	}

	public boolean isExtendedSupport()
	{
		// True only when the flag is set, the product name ends with the given suffix and free
		// updates run past the fixed millisecond threshold; any missing value gives false.
		return extendedSupport
			&& productName != null
			&& productName.endsWith( "BLE Str." )
			&& freeUpdatesUntil != null
			&& freeUpdatesUntil.getTime() > 4070905200000L;
	}

	public boolean isLifeLong()
	{
		// Reads the raw property, not the parsed life-long date, and accepts only the exact
		// lowercase "true".
		return "true".equals( properties.getString( LicenseKeys.lifeLong() ) );
	}

	public String getAddOn()
	{
		// Never null: a missing AddOn gives an empty string.
		return Strings.nullToEmpty( properties.getString( "AddOn" ) );
	}

	public boolean isOnPremise()
	{
		// A null deployment gives false.
		return "on-premise".equals( deployment );
	}

	@Nullable
	public String getActivationKey()
	{
		return properties.getString( "ActivationKey" );
	}

	@Nullable
	public String getLicenseId()
	{
		return properties.getString( "LicenseId" );
	}
}
