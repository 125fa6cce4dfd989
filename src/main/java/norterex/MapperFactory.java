/*
 * Creates the ResponseFunction that maps one builder node's response.
 */
package norterex;

public interface MapperFactory {
    ResponseFunction create(QueryBuilder builder);
}
