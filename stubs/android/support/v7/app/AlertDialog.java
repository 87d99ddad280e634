// Stand-in for the support library's AlertDialog (com.android.support:appcompat-v7, which the
// registry does not serve whole): hands on to the framework's own android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;

/**
 * Unlike appcompat's, which is an AppCompatDialog, this extends the framework AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            dialog.setMessage(mMessage);
            return dialog;
        }
    }
}
