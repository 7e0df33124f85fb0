/*
 * Builds an alert dialog whose content is an inflated layout holding one checkbox, and reports
 * each button press together with the checkbox state through a single listener. The dialog is
 * created in the constructor. setListener can still be called afterwards, because the button
 * callback reads the listener field when a button is clicked.
 */
package it.torvetro.blipblip.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import it.torvetro.blipblip.R;

public class CheckBoxDialog {

  private AlertDialog.Builder builder;
  private AlertDialog dialog;
  private CheckBox checkBox;
  private CheckedClickListener listener = null;

  public CheckBoxDialog(Context context, boolean checked, int checkTextResource, int title, CharSequence message,
      int negativeText, int positiveText, int neutralText) {
    builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
    LayoutInflater vi = LayoutInflater.from(context);
    View v = vi.inflate(R.layout.checkbox_dialog, null);
    checkBox = (CheckBox) v.findViewById(R.id.checkBox);
    checkBox.setText(context.getString(checkTextResource));
    checkBox.setChecked(checked);
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Without a listener, clicks only close the dialog. The checkbox state is read at click
        // time, not when the dialog is built.
        if (listener != null) {
          boolean checked = checkBox.isChecked();
          listener.onClick(dialog, which, checked);
        }
      }
    };
    builder.setTitle(title).setMessage(message).setView(v).setPositiveButton(positiveText, dialogListener);
    // A resource id of 0 omits the negative or neutral button, while the positive button is always
    // added.
    if (negativeText != 0)
      builder.setNegativeButton(negativeText, dialogListener);
    if (neutralText != 0)
      builder.setNeutralButton(neutralText, dialogListener);
    dialog = builder.create();
  }

  public void setListener(CheckedClickListener listener) {
    this.listener = listener;
  }

  public AlertDialog getDialog() {
    return dialog;
  }

  public void show() {
    dialog.show();
  }

  public static interface CheckedClickListener {
    void onClick(DialogInterface dialog, int which, boolean checked);
  }
}
