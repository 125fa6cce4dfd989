/*
 * Holds a shared ellipsis text; the private constructor prevents instances.
 */
package norterex;

final class TextConstants
{
	static final String ellipsis = "...";

	private TextConstants()
	{
	}
}
