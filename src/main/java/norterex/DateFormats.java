/*
 * Holds a shared yyyy-MM-dd date format with an English locale, plus a helper that switches a
 * given format to UTC and returns it.
 */
package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public final class DateFormats {

	public static final DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd", Locale.ENGLISH );

	@NotNull
	public static DateFormat withUtc( @NotNull SimpleDateFormat format )
	{
		// Changes the passed object itself rather than a copy, so every holder of that format sees
		// UTC.
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return format;
	}

	private DateFormats()
	{
	}
}
