/*
 * Task that, when run, asks the adapter to build settings and hands the result to the consumer, so
 * settings are built fresh on each run.
 */
package norterex;

import java.util.function.Consumer;

class ConfigUpdateCallback
        extends Callback {
    final Consumer consumer;
    final RemoteConfigAdapter adapter;

    ConfigUpdateCallback(RemoteConfigAdapter adapter, Consumer consumer) {
        this.adapter = adapter;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        this.consumer.accept(this.adapter.buildSettings());
    }
}
