/*
 * Immutable commit limits for a graph request, created only through the two factories, both with a
 * 1000-commit cap.
 */
package norterex;

class GraphLimits {
    final int maxCommits;
    final int additionalCommits;
    final boolean fromScratch;

    public static GraphLimits initial() {
        return new GraphLimits(1000, 0, true);
    }

    /**
     * Unlike initial(), keeps the caller's last request number as additionalCommits and clears
     * fromScratch.
     */
    public static GraphLimits extend(int numberOfLastRequest) {
        return new GraphLimits(1000, numberOfLastRequest, false);
    }

    private GraphLimits(int maxCommits, int additionalCommits, boolean fromScratch) {
        this.maxCommits = maxCommits;
        this.additionalCommits = additionalCommits;
        this.fromScratch = fromScratch;
    }
}
