/*
 * Feeds git's progress output into a delegate monitor by giving ProgressMonitorBase the known
 * phase prefixes. Each prefix is the exact text git prints before a phase's counts, including the
 * trailing colon and space.
 */
package norterex;

public class GitProgressMonitor extends ProgressMonitorBase {

  public static final ProgressPhase enumeratingObjects = new ProgressPhase("Enumerating objects: ");
  public static final ProgressPhase countingObjects =    new ProgressPhase("Counting objects: ");
  public static final ProgressPhase compressingObjects = new ProgressPhase("Compressing objects: ");
  public static final ProgressPhase receivingObjects =   new ProgressPhase("Receiving objects: ");
  public static final ProgressPhase resolvingDeltas =    new ProgressPhase("Resolving deltas: ");
  public static final ProgressPhase updatingFiles =      new ProgressPhase("Updating files: ");
  public static final ProgressPhase filteringContent =   new ProgressPhase("Filtering content: ");

  /**
   * All seven phases are handed to the base class in this order.
   */
  private static final ProgressPhase[] phases = {
    enumeratingObjects,
    countingObjects,
    compressingObjects,
    receivingObjects,
    resolvingDeltas,
    updatingFiles,
    filteringContent,
  };

  public GitProgressMonitor(ProgressMonitor delegate) {
    super(delegate, phases);
  }
}
