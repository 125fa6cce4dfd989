/*
 * Talks to an on-premise license server over HTTP. create normalizes the URL by appending a
 * version segment, and the constructor then strips a trailing "?verify=" suffix into a
 * VerificationMethod. requestLicense builds a JSON body from product, version, hardware hashes,
 * email and additional data and hands it to the inherited post together with the licenseOp URL.
 * parseLicense verifies returned bytes through the LicenseStore and then enforces on-premise date
 * rules. checkServerHealth probes the healthz endpoint and expects status 204.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

public class LicenseServerClient extends LicenseServerBase
{
	private static final Logger log = LoggerFactory.getLogger( "sc.license.opserver" );
	/**
	 * Used only as the connect timeout of the health check; HttpURLConnection treats 0 as no
	 * timeout.
	 */
	private static final int requestTimeout = Config.getInt( "licensing.request.timeout", 0, Integer.MAX_VALUE, 10_000 );
	/**
	 * When true, environment user and host data is sent even without LDAP verification.
	 */
	private static final boolean sendLdapData = Config.getBoolean( "licensing.request.sendLdapData", true );

	@NotNull
	private final String url;
	@NotNull
	private final VerificationMethod verificationMethod;
	@NotNull
	private final String product;
	@NotNull
	private final String majorVersion;
	private final String minorVersion;
	private final int build;
	@NotNull
	private final Registry machineInfo;
	@NotNull
	private final KeyStore serverConfig;
	@NotNull
	private final LicenseStore verifier;
	/**
	 * Caller-supplied entries copied into AdditionalData last, so they override configured or
	 * environment values under the same key.
	 */
	@NotNull
	private final Map additionalData;

	public static LicenseServerClient create(
		@NotNull String url,
		@NotNull String product,
		@NotNull String majorVersion,
		String minorVersion,
		int build,
		@NotNull Registry machineInfo,
		@NotNull KeyStore serverConfig,
		@NotNull LicenseStore verifier,
		@NotNull Map additionalData )
	{
		// The version path is added before the verify suffix is split off; this works because the
		// suffix lives in the query, which addVersionPath carries over.
		String url_ = addVersionPath( url );
		if( !url_.equals( url ) ) log.info( "Extending URL '" + url + "' to '" + url_ + "'" );
		return new LicenseServerClient(
			url_,
			product,
			majorVersion,
			minorVersion,
			build,
			machineInfo,
			serverConfig,
			verifier,
			additionalData );
	}

	@NotNull
	static String addVersionPath( @NotNull String url )
	{
		try
		{
			URI uri = new URI( url );

			String path = uri.getPath();
			// Exactly one digit is matched, so "/v10" gets "/v1" appended.
			if( !path.matches( ".*/v\\d/?" ) )
			{
				if( !path.endsWith( "/" ) ) path += "/";
				path += "v1";
			}

			// Scheme, user info, host, port, query and fragment are carried over unchanged; only
			// the path is replaced.
			String url_ = new URI(
				uri.getScheme(),
				uri.getUserInfo(),
				uri.getHost(),
				uri.getPort(),
				path,
				uri.getQuery(),
				uri.getFragment() ).toString();

			return url_;
		}
		catch( URISyntaxException error )
		{
			// An unparseable URL is returned as given instead of failing.
			return url;
		}
	}

	private LicenseServerClient(
		@NotNull String url,
		@NotNull String product,
		@NotNull String majorVersion,
		String minorVersion,
		int build,
		@NotNull Registry machineInfo,
		@NotNull KeyStore serverConfig,
		@NotNull LicenseStore verifier,
		@NotNull Map additionalData )
	{
		super();

		this.additionalData = additionalData;

		// The stored url no longer contains the verify suffix, so every URL built from it omits
		// it.
		Pair pair = splitVerifyMethod( url );

		this.url = (String)pair.first;
		this.verificationMethod = (VerificationMethod)pair.second;
		this.product = product;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.build = build;
		this.machineInfo = machineInfo;
		this.serverConfig = serverConfig;
		this.verifier = verifier;
	}

	/**
	 * After signature reading, each rule failure raises a distinct code: not on-premise, missing
	 * issue date, missing validity end, validity span over 90 days, missing on-premise end, or
	 * on-premise end already passed.
	 */
	@NotNull
	@Override
	protected License parseLicense( @NotNull byte[] bytes ) throws IOException, ResponseException, CertificateException
	{
		License license = verifier.read( new ByteSource( bytes ) );

		LicenseInfo3 info = license.getContent();
		if( !info.isOnPremise() )
		    throw CertificateException.withCode( "O01" );

		ResponseData properties = info.getProperties();

		Date issuedAt = properties.getDate( "IssuedAt", true );
		if( issuedAt == null )
		    throw CertificateException.withCode( "O02" );

		Date validUntil = properties.getDate( "ValidUntil", true );
		if( validUntil == null )
		    throw CertificateException.withCode( "O03" );

		// Counts whole 24-hour periods; issued at noon and valid until noon 91 days later fails,
		// while exactly 90 days passes.
		if( ChronoUnit.DAYS.between( issuedAt.toInstant(), validUntil.toInstant() ) > 90 )
			throw CertificateException.withCode( "O04" );

		Date onPremiseUntil = properties.getDate( "OnPremiseUntil", true );
		if( onPremiseUntil == null )
		    throw CertificateException.withCode( "O05" );

		if( new Date().after( onPremiseUntil ) )
		    throw CertificateException.withCode( "O06" );

		return license;
	}

	public void checkServerHealth() throws CertificateException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)buildUrl( url, "healthz" ).openConnection();
			connection.setRequestMethod( "GET" );
			connection.setConnectTimeout( requestTimeout );

			// The body is drained before the status is read; for a 404, getInputStream throws
			// FileNotFoundException.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			StreamUtil.copy(
				connection.getInputStream(),
				output );

			int responseCode = connection.getResponseCode();
			if( responseCode != 204 )
			    throw new IOException( "Expected response code 204 but received " + responseCode );
		}
		catch( FileNotFoundException error )
		{
			// Maps a 404 to a readable message instead of the bare exception.
			throw CertificateException.of( "404 (Not Found)" );
		}
		catch( IOException error )
		{
			// Any other I/O failure, including a non-204 status, is wrapped as
			// CertificateException.
			throw CertificateException.wrap( error );
		}
	}

	@NotNull
	public License requestLicense( @Nullable String email ) throws CertificateException
	{
		// Without a machine id the request fails before any network call.
		if( machineInfo.getMachineId() == null )
		    throw CertificateException.of( "Failed to detect a machine ID. Please contact your administrator and include information on your operating system." );

		License license =
			post(
				buildUrl( url, "licenseOp" ),
				buildRequestBody( email ) );

		return license;
	}

	/**
	 * Serializes the request as indented JSON; AdditionalData is filled from server config, then
	 * environment info, then the caller map, in that order.
	 */
	private String buildRequestBody( @Nullable String email )
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put( "Product", product );
			request.put( "MajorVersion", majorVersion );
			request.put( "MinorVersion", minorVersion );
			request.put( "Build", build );
			request.put( "OperatingSystem", LicenseParser.getOperatingSystem() );

			JSONObject hardwareHashes = new JSONObject();
			for( HardwareHash hash : machineInfo.getHardwareHashes() )
			    hardwareHashes.put( hash.name, hash.value );
			request.put( "HardwareHashes", hardwareHashes );

			request.put( "Email", Strings.nullToEmpty( email ) );

			JSONObject additional = new JSONObject();

			putAdditionalData( serverConfig, additional );

			if( verificationMethod == VerificationMethod.ldap || sendLdapData )
			{
				addEnvironmentInfo( additional );
			}
			else
			{
				Preconditions.check( verificationMethod == VerificationMethod.none );
			}

			// Keys must be Strings; the cast fails for any other key type.
			for( Object key1 : additionalData.keySet() )
			{
				String key = (String)key1;
				additional.put( key, additionalData.get( key ) );
			}

			// The AdditionalData key is omitted entirely when nothing was collected.
			if( !additional.isEmpty() )
			    request.put( "AdditionalData", additional );

			StringWriter writer = new StringWriter();
			new IndentedJsonWriter( "  ", writer ).write( request );
			return writer.toString();
		}
		catch( IOException error )
		{
			// Writing to a StringWriter is not expected to fail; a failure is rethrown unchecked
			// because the method declares no exceptions.
			throw new IllegalTimestampException( error );
		}
	}

	/**
	 * Windows sends user name and domain; other systems send user and host name.
	 */
	private static void addEnvironmentInfo( JSONObject json )
	{
		if( PlatformFlags.isWindows() )
		{
			addEnvVariable( "EnvWinUsername", "USERNAME", json );
			addEnvVariable( "EnvWinUserDomain", "USERDOMAIN", json );
		}
		else
		{
			addEnvVariable( "EnvUnixUser", "USER", json );
			addEnvVariable( "EnvUnixHostname", "HOSTNAME", json );
		}
	}

	private static void addEnvVariable( String name, String envVariable, JSONObject json )
	{
		String value = System.getenv( envVariable );
		// Unset or empty variables are skipped, so no key carries an empty value.
		if( Strings.isEmpty( value ) )
			return;

		json.put( name, value );
	}

	private static Pair splitVerifyMethod( String url )
	{
		int index = url.lastIndexOf( "?verify=" );
		if( index < 0 )
			return new Pair( url, VerificationMethod.none );

		String methodName = url.substring( index + "?verify=".length() ).toLowerCase( Locale.ROOT );
		VerificationMethod method;
		if( "ldap".equals( methodName ) )
		{
			method = VerificationMethod.ldap;
		}
		else
		{
			// An unknown method such as "ldap&x=1" is logged and treated as none, but the suffix
			// is still removed from the URL.
			log.warn( "Invalid verification method '" + methodName + "'." );
			method = VerificationMethod.none;
		}

		return new Pair( url.substring( 0, index ), method );
	}
}
