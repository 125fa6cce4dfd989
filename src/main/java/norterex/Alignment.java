/*
 * Layout alignments, each holding the matching SWT constant in swtValue.
 */
package norterex;

import org.eclipse.swt.SWT;

public enum Alignment {
  BEGIN(SWT.BEGINNING), END(SWT.END), FILL(SWT.FILL);

  final int swtValue;

  Alignment(int swtValue) {
    this.swtValue = swtValue;
  }
}
