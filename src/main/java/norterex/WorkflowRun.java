/*
 * Immutable record of one workflow run: its id, run number, workflow name, ref, commit, status,
 * optional finish time, web URL and whether it ran for a pull request. All fields are set once in
 * the constructor.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowRun {
  /**
   * The id has no getter and appears only in toString.
   */
  private final long id;
  private final String number;
  @NotNull
  private final String workflowName;
  @NotNull
  private final Ref2 ref;
  @NotNull
  private final ObjectKey commit;
  @NotNull
  private final RunStatus status;
  /**
   * Only this field is nullable, and toString prints "null" when it is absent.
   */
  @Nullable
  private final Date finished;
  @NotNull
  private final String webUrl;
  private final boolean pullRequest;

  public WorkflowRun(long id, @NotNull String number, @NotNull String workflowName, @NotNull Ref2 ref, @NotNull ObjectKey commit, @NotNull RunStatus status, @Nullable Date finished, @NotNull String webUrl, boolean pullRequest) {
    this.id = id;
    this.number = number;
    this.workflowName = workflowName;
    this.ref = ref;
    this.commit = commit;
    this.status = status;
    this.finished = finished;
    this.webUrl = webUrl;
    this.pullRequest = pullRequest;
  }

  @Override
  public String toString() {
    // Produces semicolon-separated key=value pairs, with status printed before ref and commit. For
    // example, id 7 and number "12" give "id=7;number=12;workflowName=…".
    return "id=" + id +
        ";number=" + number +
        ";workflowName=" + workflowName +
        ";status=" + status +
        ";ref=" + ref +
        ";commit=" + commit +
        ";finished=" + finished +
        ";webUrl=" + webUrl +
        ";pullRequest=" + pullRequest;
  }

  @NotNull
  public String getNumber() { return number; }

  @NotNull
  public String getWorkflowName() { return workflowName; }

  @NotNull
  public Ref2 getRef() { return ref; }

  @NotNull
  public ObjectKey getCommit() { return commit; }

  @NotNull
  public RunStatus getStatus() { return status; }

  @Nullable
  public Date getFinished() {
    return finished;
  }

  @NotNull
  public String getWebUrl() { return webUrl; }

  public boolean isPullRequest() {
    return pullRequest;
  }
}
