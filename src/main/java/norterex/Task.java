/*
 * A UI-thread timer job run through the display's timerExec. Further schedule calls while a run is
 * pending are ignored.
 */
package norterex;

public abstract class Task {
   private final int delay;
   private final boolean repeating;
   private boolean immediate;
   private boolean scheduled;

   protected Task(int delay, boolean repeating, boolean immediate) {
      this.delay = delay;
      this.repeating = repeating;
      this.immediate = immediate;
   }

   protected abstract void execute();

   public void schedule() {
      ThreadChecker.checkUiThread();
      if (scheduled) {
         return;
      }
      scheduled = true;
      // Only the first schedule honours immediate. With delay 500, that run comes at once and
      // later ones each wait 500 ms.
      final int wait = immediate ? 0 : delay;
      immediate = false;
      ThreadChecker.getDisplay().timerExec(wait, this::run);
   }

   private void run() {
      // Cleared before execute, so execute itself can reschedule.
      scheduled = false;
      execute();
      if (repeating) {
         schedule();
      }
   }
}
