package norterex;

public final class LicenseSeats {

	/**
	 * @return whether the licence counts seats, as licences sold before subscriptions did.
	 */
	public static boolean hasLegacySeats( int seats )
	{
		return seats > 0;
	}

	private LicenseSeats()
	{
	}
}
