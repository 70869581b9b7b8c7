/* Stand-in for the Android support annotations' @Nullable, which no registry serves as a jar. */
package android.support.annotation;

public @interface Nullable {
}
