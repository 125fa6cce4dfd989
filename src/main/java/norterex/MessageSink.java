/*
 * Routes progress text, reports, info and warnings into print, so an implementation only supplies
 * print. Progress numbers and close are ignored, and DEFAULT writes each message to an info-level
 * log.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MessageSink extends ProgressListener, Reporter {

   MessageSink DEFAULT = new MessageSink() {
      private final Logger log = LoggerFactory.getLogger("norterex.messages");

      @Override
      public void print(@NotNull String message) {
         log.info(message);
      }
   };

   void print(@NotNull String message);

   @Override
   default void close() {
   }

   @Override
   default void setProgress(long progress, long total) {
   }

   @Override
   default void setText(@Nullable String text) {
      if (text != null) {
         print(text);
      }
   }

   @Override
   default void report(@NotNull String message) {
      print(message);
   }

   @Override
   default void info(@NotNull String message) {
      print(message);
   }

   @Override
   default void warn(@NotNull String message) {
      print(message);
   }
}
