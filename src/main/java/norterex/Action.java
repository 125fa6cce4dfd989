/*
 * Parameterless callback type whose NO_OP constant runs nothing.
 */
package norterex;

public interface Action
{
  Action NO_OP = () -> {
  };

  void run();
}
