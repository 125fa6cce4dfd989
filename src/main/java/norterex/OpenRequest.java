package norterex;

/**
 * A request to open the selection of an {@link Item}.
 */
public interface OpenRequest {
}
