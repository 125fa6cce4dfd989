/*
 * Adds git's standard fetch refspec to a remote that has none and saves the config. The
 * three-argument form also reports the change through the message sink.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Gives a remote without fetch refspec git's default one.
 */
public final class RemoteConfigurator {

   private RemoteConfigurator() {
   }

   public static void configure(@NotNull Remote remote, @NotNull Repository repository, @NotNull MessageSink messageSink) throws RepoException {
      if (configure(remote, repository)) {
         messageSink.print("Remote '" + remote.getName() + "' of " + repository.getPath().getFileName() + " had no fetch refspec; the default one has been configured.");
      }
   }

   public static boolean configure(@NotNull Remote remote, @NotNull Repository repository) throws RepoException {
      final GitConfig2 config = repository.getConfig();
      // Any existing fetch entry leaves the config untouched and returns false, so repeated calls
      // write at most once.
      if (config.getStringList("remote", remote.getName(), "fetch").length > 0) {
         return false;
      }
      config.setList("remote", remote.getName(), "fetch", List.of("+refs/heads/*:refs/remotes/" + remote.getName() + "/*"));
      config.save();
      return true;
   }
}
