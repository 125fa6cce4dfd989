package norterex;

/**
 * The links of commit messages to issue trackers, as the app context hands them out.
 */
public interface IssueSupport {
}
