/*
 * A callback run on a ProcessCommand; NO_OP is an empty implementation.
 */
package norterex;

public interface CommandAction {
  CommandAction NO_OP = pc -> {};

  void executeCommand(ProcessCommand pc) throws CancelException;


}
