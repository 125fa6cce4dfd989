package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * We use a build pattern to express, what we need
 */
public interface RequestBuilder {
	
	public Request prefetch();
	
	public Request fetchAll();
	
	public Request fetch(@Nullable QueryStringAppender query, boolean base) throws IOException;

	public Request fetchOpen();
	
}
