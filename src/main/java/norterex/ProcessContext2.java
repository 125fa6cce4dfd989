/*
 * Builds the argument list of one git call, starting with the subcommand; ProcessCommand.execute
 * places it after the executable.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ProcessContext2 {

  private final List<String> args = new ArrayList<>();

  public ProcessContext2(@NotNull String subCommand) {
    args.add(subCommand);
  }

  @NotNull
  public static ProcessContext2 of(@NotNull String subCommand, @NotNull String... args) {
    final ProcessContext2 command = new ProcessContext2(subCommand);
    command.args.addAll(Arrays.asList(args));
    return command;
  }

  public void add(@NotNull String arg) {
    args.add(arg);
  }

  public void add(@NotNull List<String> args) {
    this.args.addAll(args);
  }

  @NotNull
  public List<String> getArguments() {
    // An unmodifiable view: callers cannot change it, but later add calls show through it.
    return Collections.unmodifiableList(args);
  }
}
