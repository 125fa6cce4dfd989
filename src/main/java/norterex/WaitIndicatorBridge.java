/*
 * Turns busy and idle events into a "Please wait" label and a busy flag kept in ViewState for the
 * commit model, and checks that each event arrives on the UI thread. The flag turns repeated
 * onBusy calls into no-ops, and onIdle acts only after a matching onBusy.
 */
package norterex;

class WaitIndicatorBridge
        implements BusyListener {

    final RepoViewModel model;

    final RepoEnvironment env;

    final ViewState viewState;

    final ProgressLabel view;

    WaitIndicatorBridge(
            RepoViewModel model,
            RepoEnvironment env,
            ViewState viewState,
            ProgressLabel view) {
        this.model = model;
        this.env = env;
        this.viewState = viewState;
        this.view = view;
    }

    @Override
    public void onBusy() {
        ThreadChecker.checkUiThread();
        if (this.env.isDisposed()) {
            return;
        }
        if (this.viewState.isBusy(this.model.commitModel)) {
            return;
        }
        this.viewState.setBusy(this.model.commitModel, true);
        this.view.setText("Please wait");
    }

    @Override
    public void onIdle() {
        ThreadChecker.checkUiThread();
        if (!this.viewState.isBusy(this.model.commitModel)) {
            return;
        }
        this.view.finish();
        // The label is finished even when the environment is disposed, but in that case the busy
        // flag is left set.
        if (this.env.isDisposed()) {
            return;
        }
        this.viewState.setBusy(this.model.commitModel, false);
    }
}
