// Stand-in for the Android support library (stubs/, see README).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /** The colour of a colour resource. */
    public static int b(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
