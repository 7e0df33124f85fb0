// Stand-in for the Android support library's alert dialog (stubs/, see README): the framework
// AlertDialog, filled by the builder c.a under the short names the app calls.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context, int theme) {
        super(context, theme);
    }

    public static class a {
        private final c dialog;

        public a(Context context, int theme) {
            dialog = new c(context, theme);
        }

        private CharSequence text(int resId) {
            return dialog.getContext().getText(resId);
        }

        /** Title. */
        public a a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public a a(int title) {
            return a(text(title));
        }

        /** Message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a b(int message) {
            return b(text(message));
        }

        /** Content view. */
        public a b(View view) {
            dialog.setView(view);
            return this;
        }

        /** Positive button. */
        public a a(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, label, listener);
            return this;
        }

        public a a(int label, DialogInterface.OnClickListener listener) {
            return a(text(label), listener);
        }

        /** Negative button. */
        public a b(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, label, listener);
            return this;
        }

        public a b(int label, DialogInterface.OnClickListener listener) {
            return b(text(label), listener);
        }

        /** Neutral button. */
        public a c(int label, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, text(label), listener);
            return this;
        }

        public a a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public a a(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }

        /** Creates and shows the dialog. */
        public c c() {
            dialog.show();
            return dialog;
        }
    }
}
