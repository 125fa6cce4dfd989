package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The line ending the eol attribute or core.eol asks for; SET, UNSET and UNDEF stand for the attribute states.
 */
public enum EolMode
{
	LF( "lf" ),
	CRLF( "crlf" ),
	SET( "set" ),
	UNSET( "unset" ),
	UNDEF( "undef" );

	private final String value;

	EolMode( String value )
	{
		this.value = value;
	}

	@NotNull
	public String getValue()
	{
		return this.value;
	}
}
