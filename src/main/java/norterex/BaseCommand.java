package norterex;

/**
 * What a dialog's OK runs.
 */
abstract class BaseCommand extends DialogCallback {

  protected abstract void execute();

  @Override
  protected final void onOk() {
    execute();
  }
}
