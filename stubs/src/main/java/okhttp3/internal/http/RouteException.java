/*
 * Compile stand-in for okhttp 3.0-3.3's RouteException, which 4.12.0 lacks (it has
 * okhttp3.internal.connection.RouteException); 017's OkHttp 3 hooks unwrap its connect exception.
 */
package okhttp3.internal.http;

import java.io.IOException;

public final class RouteException extends RuntimeException {

    private final IOException lastConnectException;

    public RouteException(IOException cause) {
        super(cause);
        lastConnectException = cause;
    }

    public IOException getLastConnectException() {
        return lastConnectException;
    }
}
