/*
 * Forwards progress values and text straight to a wrapped ProgressMonitor and keeps an optional
 * owner beside it. close does nothing, so closing the adapter leaves the wrapped monitor open.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ProgressAdapter implements ProgressListener
{
  final ProgressMonitor delegate;
  final ProgressOwner owner;

  /**
   * This constructor leaves owner null.
   */
  ProgressAdapter(final ProgressMonitor delegate) {
    this(null, delegate);
  }

  ProgressAdapter(final ProgressOwner owner, final ProgressMonitor delegate) {
    this.owner = owner;
    this.delegate = delegate;
  }

  // NOTE: do not close parent's monitor
  @Override
  public void close() {
  }

  @Override
  public void setProgress(final long progress, final long totalAmount) {
    delegate.setProgress(progress, totalAmount);
  }

  @Override
  public void setText(@Nullable final String text) {
    delegate.setText(text);
  }
}
