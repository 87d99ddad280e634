// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7, which the
// registry does not serve whole): the framework's own Activity, with its action bar.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat's, needs no Theme.AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
