/*
 * Compile stand-in for okhttp3.internal.Version, which okhttp 3.x had and 4.12.0 lacks: 017's
 * OkHttp 3 hooks call the method, its OkHttp 4 hooks read the field. Both give 4.12.0's user agent.
 */
package okhttp3.internal;

public final class Version {

    public static final String userAgent = Util.userAgent;

    public static String userAgent() {
        return userAgent;
    }
}
