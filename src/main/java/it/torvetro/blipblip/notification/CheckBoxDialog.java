package it.torvetro.blipblip.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import it.torvetro.blipblip.R;

/**
 * Wraps an alert dialog with a checkbox and reports the box state with whichever button is
 * clicked.
 */
public class CheckBoxDialog {

  private android.support.v7.a.c.a builder;
  private android.support.v7.a.c dialog;
  private CheckBox checkBox;
  private CheckedClickListener listener = null;

  public CheckBoxDialog(Context context, boolean checked, int checkTextResource, int title, CharSequence message,
      int negativeText, int positiveText, int neutralText) {
    builder = new android.support.v7.a.c.a(context, R.style.AppDialogTheme);
    LayoutInflater vi = LayoutInflater.from(context);
    View v = vi.inflate(R.layout.checkbox_dialog, null);
    checkBox = (CheckBox) v.findViewById(R.id.checkBox);
    checkBox.setText(context.getString(checkTextResource));
    checkBox.setChecked(checked);
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The checkbox is read at click time, so the listener sees what the user last set.
        if (listener != null) {
          boolean checked = checkBox.isChecked();
          listener.onClick(dialog, which, checked);
        }
      }
    };
    builder.a(title).b(message).b(v).a(positiveText, dialogListener);
    // A text resource of 0 leaves out the negative or neutral button; the positive button is
    // always added.
    if (negativeText != 0)
      builder.b(negativeText, dialogListener);
    if (neutralText != 0)
      builder.c(neutralText, dialogListener);
    dialog = builder.b();
  }

  public void setListener(CheckedClickListener listener) {
    this.listener = listener;
  }

  public android.support.v7.a.c getDialog() {
    return dialog;
  }

  public void show() {
    dialog.show();
  }

  public static interface CheckedClickListener {
    void onClick(DialogInterface dialog, int which, boolean checked);
  }
}
