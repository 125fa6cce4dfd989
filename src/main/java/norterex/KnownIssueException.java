package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A failure that is a known issue of the repository's tool.
 */
public class KnownIssueException extends Exception {
    @NotNull
    private final KnownIssue issue;

    public KnownIssueException(@NotNull KnownIssue issue, String message) {
        super(message);
        this.issue = issue;
    }

    @NotNull
    public KnownIssue getIssue() {
        return issue;
    }
}
