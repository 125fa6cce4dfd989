package norterex;

/**
 * How commit details are formatted, as the app context hands it out.
 */
public interface CommitFormatter {
}
