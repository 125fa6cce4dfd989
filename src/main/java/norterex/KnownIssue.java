/*
 * Lists the known issues a KnownIssueException can name; ISSUE4129 is its only constant.
 */
package norterex;

public enum KnownIssue {
    ISSUE4129
}
