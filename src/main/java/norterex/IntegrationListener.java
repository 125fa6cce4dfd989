/*
 * A callback that receives the hosting integration whose state changed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface IntegrationListener {
    void changed(@NotNull HostingIntegration source);
}
