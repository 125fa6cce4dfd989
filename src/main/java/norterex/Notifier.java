package norterex;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Tells its listeners of events, each listener of the event ids it listens to.
 */
public class Notifier {

  /**
   * Told of the fired ids it listens to.
   */
  @FunctionalInterface
  public interface Listener {
    void eventsFired(@NotNull Set<String> ids);
  }

  private record Registration(@NotNull Listener listener, @NotNull Set<String> ids) {
  }

  private final List<Registration> registrations = new CopyOnWriteArrayList<>();

  public void addListener(@NotNull Listener listener, @NotNull String[] ids) {
    registrations.add(new Registration(listener, Set.of(ids)));
  }

  public void removeListener(@NotNull Listener listener) {
    registrations.removeIf(registration -> registration.listener == listener);
  }

  public void fire(@NotNull String id) {
    for (Registration registration : registrations) {
      if (registration.ids.contains(id)) {
        registration.listener.eventsFired(Set.of(id));
      }
    }
  }
}
