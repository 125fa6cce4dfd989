/*
 * A deferred call that does its work on apply and returns a non-null result, or fails with
 * IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface Request {
	
	@NotNull
	public Object apply() throws IOException;
	
}
