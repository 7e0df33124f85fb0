// Stand-in for the Android support library's alert dialog (stubs/, see README): the framework
// AlertDialog, filled by its builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Every builder call sets the one dialog made in the builder's constructor, so create and show
 * return that same dialog each time, where the library builds a new one per call.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context, int theme) {
            dialog = new AlertDialog(context, theme);
        }

        private CharSequence text(int resId) {
            return dialog.getContext().getText(resId);
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setTitle(int title) {
            return setTitle(text(title));
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(text(message));
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, label, listener);
            return this;
        }

        public Builder setPositiveButton(int label, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text(label), listener);
        }

        public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, label, listener);
            return this;
        }

        public Builder setNegativeButton(int label, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text(label), listener);
        }

        public Builder setNeutralButton(int label, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, text(label), listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }

        public AlertDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
