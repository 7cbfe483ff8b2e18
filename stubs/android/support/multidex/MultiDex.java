/* Stand-in for the multidex support library (not served): on a JVM every class is already on one
 * classpath, so install() has nothing to load. */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
