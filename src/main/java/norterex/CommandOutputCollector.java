/*
 * A CommandListener that keeps only standard-output lines, parsing each into a path spec and
 * appending it to the list the caller passed in; command echo, info, error and finish callbacks
 * are ignored.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommandOutputCollector implements CommandListener
{
	@Override
	public void showExecutedCommand(@Nullable Path workTree, @NotNull List args)
	{
	}

	@Override
	public void onInfo(@NotNull String line)
	{
	}

	@Override
	public void addLine(@NotNull String line)
	{
		lines.add(FilePathSpec.parse(line));
	}

	@Override
	public void onError(@NotNull String line)
	{
	}

	@Override
	public void onFinished()
	{
	}

	final List lines;
	final CommandExecution owner;

	CommandOutputCollector(CommandExecution owner, List lines){
		this.owner = owner;
		this.lines = lines;
	}
}
