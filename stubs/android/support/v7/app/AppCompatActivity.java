// Stand-in for the Android support library's activity base (stubs/, see README): the framework
// Activity, whose theme gives the action bar.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity; the library adds getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
