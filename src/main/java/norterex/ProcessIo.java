/*
 * Gives the output, error and input streams that a process uses.
 */
package norterex;

import java.io.InputStream;
import java.io.OutputStream;

public interface ProcessIo {

  OutputStream getOutput();

  OutputStream getError();

  InputStream getInput();
}
