package norterex;

/**
 * The status a server answered a REST request with.
 */
public final class HttpResponse {
    private final int status;

    HttpResponse(int status) {
        this.status = status;
    }

    public int getStatusCode() {
        return status;
    }
}
