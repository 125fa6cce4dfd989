/*
 * Bundles in-memory buffers as a process's streams. Output and error collect into byte arrays that
 * the caller reads afterwards, and input supplies fixed bytes.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class ProcessStreams2 implements ProcessIo {

  final ByteArrayOutputStream output;

  final ByteArrayOutputStream error;

  final ByteArrayInputStream input;

  ProcessStreams2(ByteArrayOutputStream output1, ByteArrayOutputStream error1, ByteArrayInputStream input1) {
    output = output1;
    error = error1;
    input = input1;
  }

  @Override
  public OutputStream getOutput() {
    return output;
  }

  @Override
  public OutputStream getError() {
    return error;
  }

  @Override
  public InputStream getInput() {
    return input;
  }
}
