/*
 * Shows a feedback dialog with a free-text field and an include-logs checkbox, and on send builds
 * a FeedbackEmail from them. The checkbox drives a small type holder: checked means a problem
 * report (0), and unchecked means an improvement suggestion (2) if the dialog was opened as type
 * 2, otherwise plain feedback (1). The type current at send time sets the email subject, while the
 * title and message are fixed when the builder is set up. A static progress dialog is shown on
 * send and stays up until dismissProgress is called. onDone is called from each button handler and
 * also from the dismiss listener.
 */
package it.torvetro.blipblip.notification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.FeedbackEmail;

import java.util.concurrent.atomic.AtomicBoolean;

public class FeedbackDialog {
  /**
   * Feedback types: 0 problem report, 1 feedback, 2 improvement suggestion.
   */
  public static View createView(final Context context, int sendType, String initialText, Boolean initialIncludeLogs,
      final FeedbackCallback callback) {
    View v = LayoutInflater.from(context).inflate(R.layout.feedback_dialog, null);
    final EditText editText = (EditText) v.findViewById(R.id.feedback_dialog_text);
    final CheckBox checkBox = (CheckBox) v.findViewById(R.id.feedback_dialog_checkbox);
    final FeedbackTexts feedbackText = new FeedbackTexts();
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
    // A final holder that the listener can read. It records whether the dialog was opened as type
    // 2, so unchecking the box returns to improvement instead of feedback.
    final AtomicBoolean showMeHowICouldImprove = new AtomicBoolean(sendType == 2);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          feedbackText.setType(0);
        } else {
          if (showMeHowICouldImprove.get())
            feedbackText.setType(2);
          else
            feedbackText.setType(1);
        }
      }
    });
    // The type is set directly first, so it is correct even when setChecked does not change the
    // box and the listener never fires.
    feedbackText.setType(sendType);
    checkBox.setChecked(sendType == 0);
    if (initialText != null)
      editText.setText(initialText);
    // An explicit include-logs value overrides the default check. For example, type 2 with true
    // checks the box, which switches the type to 0 and the subject to a problem report.
    if (initialIncludeLogs != null)
      checkBox.setChecked(initialIncludeLogs);
    // The stored preference wins. If none is stored, the inline_attachements resource boolean is
    // used.
    final boolean inlineAll = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        context.getString(R.string.key_inline_attachements),
        context.getResources().getBoolean(R.bool.inline_attachements));
    builder
      .setTitle(feedbackText.getTitle(context))
      .setMessage(feedbackText.getMessage(context))
      .setView(v)
      .setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The progress dialog is kept in a static field so that dismissProgress can close it
          // after this handler returns.
          progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
          FeedbackEmail fb = new FeedbackEmail(feedbackText.getSubject(context));
          fb.setIncludeLogs(checkBox.isChecked());
          fb.setBody(editText.getText().toString());
          fb.setInlineAll(inlineAll);
          fb.sendEmail(context);
          if (callback != null)
            callback.onDone();
        }
      })
      .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (callback != null)
            callback.onDone();
        }
      });
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (callback != null)
          callback.onDone();
      }
    });
    builder.show();
    return v;
  }

  /**
   * One slot shared by every feedback dialog, so a second send replaces the reference to the first
   * progress dialog.
   */
  static ProgressDialog progressDialog;

  public static void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Type 2 gets its own title and message, while types 0 and 1 share the send-logs texts. Each
   * type has a distinct email subject that carries the app version name.
   */
  private static class FeedbackTexts {
    int type = 0;

    public void setType(int type) {
      this.type = type;
    }

    public String getTitle(Context context) {
      switch (type) {
        case 2:
          return context.getString(R.string.feedback_improvement_title);
        default:
          return context.getString(R.string.action_send_logs);
      }
    }

    public String getMessage(Context context) {
      switch (type) {
        case 2:
          return context.getString(R.string.feedback_improvement_message);
        default:
          return context.getString(R.string.send_logs_describe);
      }
    }

    public String getSubject(Context context) {
      switch (type) {
        case 1:
          return "BlipBlip feedback (v" + BlipController.getVersionName(context) + ")";
        case 2:
          return "BlipBlip needs improvement (v" + BlipController.getVersionName(context) + ")";
        default:
          return "BlipBlip problem (v" + BlipController.getVersionName(context) + ")";
      }
    }
  }

  public static interface FeedbackCallback {
    void onDone();
  }
}
