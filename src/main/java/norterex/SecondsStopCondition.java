/*
 * Reports stopped once the given seconds have elapsed since construction.
 */
package norterex;

class SecondsStopCondition implements StopCondition {
	final int timeoutSeconds;
	private final long expiryTime;

	SecondsStopCondition(int timeout) {
		timeoutSeconds = timeout;
		// The long cast avoids int overflow: 3,000,000 s times 1000 exceeds Integer.MAX_VALUE.
		expiryTime = System.currentTimeMillis() + ((long)timeoutSeconds * 1000L);
	}

	@Override
	public boolean isStopped() {
		return System.currentTimeMillis() > expiryTime;
	}

}
