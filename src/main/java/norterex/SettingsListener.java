package norterex;

/**
 * Told when settings of the ids it listens to change.
 */
@FunctionalInterface
public interface SettingsListener extends Notifier.Listener {
}
