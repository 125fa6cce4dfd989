/*
 * Creates the ResponseConsumer for one builder node, so it can register fields there.
 */
package norterex;

public interface HandlerFactory {
    ResponseConsumer create(QueryBuilder builder);
}
