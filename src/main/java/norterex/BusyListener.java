package norterex;

/**
 * Told in the UI thread when a task runner starts to be busy and when it is idle again.
 */
public interface BusyListener {
  void onBusy();

  void onIdle();
}
