/*
 * Reports stopped once wall-clock time passes a deadline fixed at construction.
 */
package norterex;

class TimeoutStopCondition implements StopCondition {
	private final long expiryTime;
	final ProcessSettings owner;

	TimeoutStopCondition(ProcessSettings owner1) { 
		this.owner = owner1;
		// Reads the static ProcessSettings.timeoutSeconds once, so later changes don't move this
		// deadline.
		expiryTime = System.currentTimeMillis() + ((long)ProcessSettings.timeoutSeconds * 1000L);
	}

	@Override
	public boolean isStopped() {
		return System.currentTimeMillis() > expiryTime;
	}

}
