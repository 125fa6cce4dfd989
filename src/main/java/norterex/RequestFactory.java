/*
 * Turns a RequestBuilder into an executable Request, or fails with IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface RequestFactory {
	
	public Request build(@NotNull final RequestBuilder builder) throws IOException;
	
}
