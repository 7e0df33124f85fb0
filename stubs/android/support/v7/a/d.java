// Stand-in for the Android support library's activity base (stubs/, see README): the framework
// Activity, whose theme gives the action bar.
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
