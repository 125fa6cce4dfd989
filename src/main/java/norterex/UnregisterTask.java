/*
 * Background task that opens a progress dialog and runs an UnregisterSubmodulesAction for its
 * single submodule path on the owning handler's executor.
 */
package norterex;

import java.util.Collections;

class UnregisterTask extends BackgroundTask {
   final SubmoduleEntry submodule;
   final SubmoduleUnregisterHandler owner;

   UnregisterTask(SubmoduleUnregisterHandler owner, SubmoduleEntry submodule) {
      this.owner = owner;
      this.submodule = submodule;
   }

   @Override
   protected void perform() {
      ProgressDialog dialog = new ProgressDialog(Texts.getTitle());
      this.owner.context.getExecutor().execute(new UnregisterSubmodulesAction(Collections.singletonList(this.submodule.getPath())), dialog);
   }
}
