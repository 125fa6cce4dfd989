/*
 * Fixed strings for looking up licence properties and for display. Each is returned by a static
 * method rather than held in a constant field, and the class cannot be instantiated.
 */
package norterex;

/**
 * The names of a licence file's fields, and the labels of the licence types.
 */
public final class LicenseKeys {

	public static String type() { return "Type"; }
	public static String deployment() { return "Deployment"; }
	public static String licensee() { return "Licensee"; }
	public static String company() { return "Name"; }
	public static String productName() { return "Address"; }
	public static String emails() { return "Emails"; }
	public static String freeUpdatesUntil() { return "FreeUpdatesUntil"; }
	public static String demoUntil() { return "DemoUntil"; }
	public static String validUntil() { return "ValidUntil"; }
	public static String evaluationUntil() { return "EvaluationUntil"; }
	public static String lifeLongUntil() { return "LifeLongUntil"; }
	public static String lifeLong() { return "LifeLong"; }
	public static String subscriptionId() { return "SubscriptionId"; }
	public static String subscriptionUntil() { return "SubscriptionUntil"; }
	public static String supportUntil() { return "SupportUntil"; }
	public static String userCount() { return "UserCount"; }
	/**
	 * A second property name for the user count, separate from userCount.
	 */
	public static String legacyUserCount() { return "Users"; }
	public static String seats() { return "Seats"; }
	public static String extendedSupport() { return "ExtendedSupport"; }
	public static String purchaseDate() { return "PurchaseDate"; }

	/**
	 * Display texts rather than property names: the fallback name and the label for each kind of
	 * licence.
	 */
	public static String defaultName() { return "Unknown"; }
	public static String professionalLabel() { return "Commercial"; }
	public static String evaluationLabel() { return "Evaluation"; }
	public static String hobbyLabel() { return "Non-Commercial Hobby-Use"; }
	public static String defaultTypeLabel() { return "Non-Commercial"; }

	private LicenseKeys()
	{
	}
}
