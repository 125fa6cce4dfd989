package norterex;

/**
 * More that a {@link TableFilter} shows beside its field; RepositoryFilterTable, its only user, has none.
 */
public interface FilterDecorator {
}
