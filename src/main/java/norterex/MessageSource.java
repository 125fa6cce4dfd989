/*
 * Gives access to a MessageSink for output and creates progress monitors.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface MessageSource {

   @NotNull
   MessageSink getMessages();

   @NotNull
   ProgressMonitor createMonitor();
}
