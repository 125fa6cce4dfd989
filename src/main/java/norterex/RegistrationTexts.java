/*
 * Maps the registered flag to a dialog title; the class has no instances.
 */
package norterex;

public final class RegistrationTexts
{
	public static String title( boolean registered )
	{
		return registered ? "Purchase a License" : "Register for Non-Commercial Use";
	}

	private RegistrationTexts()
	{
	}
}
