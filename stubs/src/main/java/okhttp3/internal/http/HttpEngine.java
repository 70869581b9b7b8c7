/*
 * Compile stand-in for okhttp 3.0-3.3's HttpEngine, which 4.12.0 lacks; 017's OkHttp 3 hooks take
 * one in an encounterException form and only compare it with null.
 */
package okhttp3.internal.http;

public final class HttpEngine {
}
