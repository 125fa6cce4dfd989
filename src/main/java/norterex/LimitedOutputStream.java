/*
 * Forwards bytes to the wrapped stream until the running count passes the limit, then silently
 * drops every later write; callers read isExceeded to learn that output was cut. The write that
 * crosses the limit is still forwarded in full: with a limit of 10 and 8 bytes written, a 5-byte
 * write goes through, 13 > 10 sets the flag, and the next writes are ignored.
 */
package norterex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

class LimitedOutputStream extends FilterOutputStream implements SizeLimited
{
	private final int limit;
	private long written;
	/**
	 * Volatile so that a thread polling isExceeded sees a flag set by the writing thread.
	 */
	private volatile boolean exceeded;

	public LimitedOutputStream(OutputStream out, int bLimit)
	{
		super(out);
		limit = bLimit;
	}

	@Override
	public boolean isExceeded()
	{
		return exceeded;
	}

	@Override
	public void setExceeded(boolean hasExceeded)
	{
		exceeded = hasExceeded;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (isExceeded()) {
			return;
		}

		super.write(b);
		checkLimit(1);
		written++;
	}

	@Override
	public void write(@NotNull byte[] bytes, int offset, int length) throws IOException
	{
		if (isExceeded()) {
			return;
		}

		out.write(bytes, offset, length);
		checkLimit(length);
		written += length;
	}

	@Override
	public void write(@NotNull byte[] b) throws IOException
	{
		if (isExceeded()) {
			return;
		}

		out.write(b);
		checkLimit(b.length);
		written += b.length;
	}

	private void checkLimit(int writtenBytes)
	{
		boolean flag = written + writtenBytes > limit;
		if (flag) {
			exceeded = true;
		}
	}
}
