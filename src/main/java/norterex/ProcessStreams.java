/*
 * Supplies a process with size-limited stdout and stderr streams and an empty stdin, so the
 * command sees end of input at once. Each getInput call returns a new empty stream.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

class ProcessStreams implements ProcessIo
{
	final LimitedOutputStream output;
	final LimitedOutputStream error;
	final CommandExecution owner;

	@Override
	public OutputStream getOutput()
	{
		return output;
	}

	@Override
	public OutputStream getError()
	{
		return error;
	}

	@Override
	public InputStream getInput()
	{
		return new ByteArrayInputStream(new byte[ 0 ]);
	}

	ProcessStreams(CommandExecution owner, LimitedOutputStream output, LimitedOutputStream error){
		this.owner = owner;
		this.output = output;
		this.error = error;
	}
}
