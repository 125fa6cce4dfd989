package norterex;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.eclipse.jgit.util.io.AutoCRLFInputStream;
import org.eclipse.jgit.util.io.AutoLFInputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Reads a stream with its line endings converted: to LF ("\r\n" becomes "\n"), to CRLF (a lone "\n" becomes
 * "\r\n"), or for any other mode to the platform's line ending, as git's core.eol=native.
 */
public class EolInputStream extends FilterInputStream
{
	public EolInputStream( @NotNull InputStream in, @NotNull EolMode mode )
	{
		super( mode == EolMode.CRLF || mode != EolMode.LF && "\r\n".equals( System.lineSeparator() )
		       ? new AutoCRLFInputStream( in, false ) : AutoLFInputStream.create( in ) );
	}
}
