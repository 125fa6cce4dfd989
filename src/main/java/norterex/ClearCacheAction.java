/*
 * Button action that empties the owning settings page's repository cache, enabled only while that
 * page's avatar checkbox is selected.
 */
package norterex;

class ClearCacheAction extends AbstractAction {

  final StatisticsSettingsPage owner;

  ClearCacheAction(StatisticsSettingsPage owner, String message) {
    super(message);
    this.owner = owner;
  }

  @Override
  protected boolean isEnabled() {
    return owner.gravatarCheckbox.isSelected();
  }

  @Override
  protected void perform() {
    owner.repository.clear();
  }
}
