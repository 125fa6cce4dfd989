/*
 * A callback that receives one rule of type T at a time.
 */
package norterex;

interface MatchConsumer<T> {
    void accept(T rule);
}
