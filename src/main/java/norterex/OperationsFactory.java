package norterex;

import java.util.HashMap;
import java.util.Map;

import com.syntevo.norterex.NorteRexContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a repository its CI provider: the first the repository's configuration names.
 */
public interface OperationsFactory {
  /**
   * @return null if the repository names no CI service
   */
  @Nullable
  StatusProvider createOperations(@NotNull GraphLayout layout);

  /**
   * The factory of one repository window: Jenkins, then TeamCity, then GitHub Actions for a repository of a GitHub
   * account. Its client caches live as long as the window.
   */
  @NotNull
  static OperationsFactory create(@NotNull NorteRexContext services, @NotNull ProcessContext context) {
    final Map jenkinsClients = new HashMap();
    final Map runFetchers = new HashMap();
    return layout -> {
      final StatusProvider jenkins = JenkinsStatusProvider.create(layout, jenkinsClients, services, context);
      if (jenkins != null) {
        return jenkins;
      }
      final StatusProvider teamCity = TeamCityStatusProvider.create(layout, services, context);
      return teamCity != null ? teamCity : CommitStatusProvider.create(layout, runFetchers, services, context);
    };
  }
}
