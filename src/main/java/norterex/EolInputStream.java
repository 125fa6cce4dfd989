package norterex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a stream with its line endings converted: to LF ("\r\n" becomes "\n"), to CRLF (a lone "\n" becomes
 * "\r\n"), or for any other mode to the platform's line ending, as git's core.eol=native.
 */
public class EolInputStream extends FilterInputStream
{
	private final boolean crlf;
	private boolean pendingLf;
	private boolean lastWasCr;
	private int lookahead = -1;

	public EolInputStream( @NotNull InputStream in, @NotNull EolMode mode )
	{
		super( in );
		this.crlf = mode == EolMode.CRLF || mode != EolMode.LF && "\r\n".equals( System.lineSeparator() );
	}

	@Override
	public int read() throws IOException
	{
		if ( this.crlf )
		{
			if ( this.pendingLf )
			{
				this.pendingLf = false;
				return '\n';
			}
			final int b = this.in.read();
			if ( b == '\n' && !this.lastWasCr )
			{
				this.pendingLf = true;
				return '\r';
			}
			this.lastWasCr = b == '\r';
			return b;
		}
		final int b = this.lookahead >= 0 ? this.lookahead : this.in.read();
		this.lookahead = -1;
		if ( b == '\r' )
		{
			final int next = this.in.read();
			if ( next == '\n' )
			{
				return '\n';
			}
			this.lookahead = next;
		}
		return b;
	}

	@Override
	public int read( @NotNull byte[] buffer, int offset, int length ) throws IOException
	{
		if ( length == 0 )
		{
			return 0;
		}
		int count = 0;
		while ( count < length )
		{
			if ( count > 0 && available() <= 0 && this.in.available() <= 0 )
			{
				break;
			}
			final int b = read();
			if ( b < 0 )
			{
				break;
			}
			buffer[ offset + count++ ] = (byte)b;
		}
		return count == 0 ? -1 : count;
	}

	@Override
	public long skip( long n ) throws IOException
	{
		long skipped = 0;
		while ( skipped < n && read() >= 0 )
		{
			skipped++;
		}
		return skipped;
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public int available() throws IOException
	{
		return this.pendingLf || this.lookahead >= 0 ? 1 : 0;
	}
}
