// Stand-in for the Android support library (stubs/, see README).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Needs API 23; the library falls back on older versions.
     */
    public static int getColor(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
