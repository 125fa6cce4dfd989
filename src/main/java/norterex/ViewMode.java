package norterex;

/**
 * The mutually exclusive view modes the client can be in.
 */
public enum ViewMode {

    wt("wt"), history("history"), refs("refs"), stashes("stashes"), reflog("reflog");

    private final String label;

    ViewMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
