/*
 * Closed set of pull strategies, each identified by its name string; the private constructor
 * prevents further instances.
 */
package norterex;

public class PullMode extends NamedConstant {
    public static final PullMode merge = new PullMode("merge");
    public static final PullMode mergeCommit = new PullMode("merge-commit");
    public static final PullMode rebase = new PullMode("rebase");

    private PullMode(String name) {
        super(name);
    }
}
