/*
 * Ties a progress label to the model's lifetime: it reports disposed and canceled once the model
 * is disposed, and finishing also clears the model's progress collection.
 */
package norterex;

class GuardedRepoView
        extends ProgressLabel {

    final RepoViewModel model;

    GuardedRepoView(RepoViewModel model, ProgressMonitor monitor) {
        super(monitor);
        this.model = model;
    }

    @Override
    public boolean isDisposed() {
        return this.model.disposed;
    }

    @Override
    public void finish() {
        super.finish();
        this.model.progress.clear();
    }

    @Override
    public boolean isCanceled() {
        return this.model.disposed || super.isCanceled();
    }
}
