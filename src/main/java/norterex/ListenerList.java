/*
 * Keeps listeners in a copy-on-write list, so fire walks a snapshot: a listener added while firing
 * is first called on the next fire. A listener added twice is called twice.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class ListenerList {
    private final List<IntegrationListener> listeners = new CopyOnWriteArrayList<>();

    public void add(@NotNull IntegrationListener listener) {
        listeners.add(listener);
    }

    public void fire(@NotNull HostingIntegration source) {
        for (IntegrationListener listener : listeners) {
            listener.changed(source);
        }
    }
}
