/*
 * Adds imported settings to the wizard's shared page list, holding the list's lock because
 * SetupWizard copies it under that same lock.
 */
package norterex;

class RefreshLoader extends ImportLoader {
    final SetupWizard setup;

    RefreshLoader(SetupWizard setup, GitSettingsSource ng) {
        super(ng);
        this.setup = setup;
    }

    @Override
    protected void refreshItems(ImportedSetting settings) {
        synchronized (this.setup.pages) {
            ImportedSetting.addTo(settings, this.setup.pages, null);
        }
    }
}
