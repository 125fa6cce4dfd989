package norterex;

import java.util.HashMap;
import java.util.Map;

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
   * The factory of one repository window: Jenkins, then TeamCity. Its client cache lives as long as the window.
   */
  @NotNull
  static OperationsFactory create(@NotNull IntegrationServices services, @NotNull ProcessContext context) {
    final Map jenkinsClients = new HashMap();
    return layout -> {
      final StatusProvider jenkins = JenkinsStatusProvider.create(layout, jenkinsClients, services, context);
      return jenkins != null ? jenkins : TeamCityStatusProvider.create(layout, services, context);
    };
  }
}
