/*
 * Paging arguments of a connection node: the page size and an optional cursor, plus the pageInfo
 * field holders registered on the connection.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class PageArgs {
    private final int first;
    @Nullable
    private final String after;
    private TextHolder hasNextPage;
    private TextHolder endCursor;

    public PageArgs(@Nullable Integer first, @Nullable String after) {
        // A null page size falls back to 100.
        this.first = first != null ? first : 100;
        this.after = after;
    }

    @Nullable
    public String getAfter() {
        return this.after;
    }

    public void readPageInfo(QueryBuilder builder) {
        // These checks allow readPageInfo only once per instance, so pageInfo is never added
        // twice.
        Preconditions.check(this.hasNextPage == null);
        Preconditions.check(this.endCursor == null);
        QueryBuilder pageInfo = builder.addObject("pageInfo");
        this.hasNextPage = pageInfo.getField("hasNextPage");
        this.endCursor = pageInfo.getField("endCursor");
    }

    /**
     * Writes only "first: N". The cursor is not written here.
     */
    public void appendTo(StringBuilder builder) {
        // If the text so far ends with a comma, a space is added first. Text ending in "owner: 1,"
        // becomes "owner: 1, first: 100".
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
            builder.append(" ");
        }

        builder.append("first: ");
        builder.append(this.first);
    }
}
