// Stand-in for the support library's ContextCompat (com.android.support:support-compat, which the
// registry does not serve whole): hands on to the framework's own Context call.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Unlike support-compat, a null permission is not rejected.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
