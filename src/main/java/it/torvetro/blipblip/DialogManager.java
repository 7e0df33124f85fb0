/*
 * Builds, caches and shows the dialogs one activity needs: an about dialog, a warning shown after
 * the app was killed, a prompt to open a protected-apps settings screen, and a static
 * service-disabled warning. Each instance dialog is built on first use and kept in a field, so
 * later calls reuse it. Whether the about dialog is visible is tracked in aboutShown. The activity
 * writes that flag to its saved state through saveAboutState and reads it back through
 * restoreAboutDialog, so the dialog reappears after recreation. The two warnings first read a
 * default SharedPreferences flag, and their getters return null, so nothing is shown, when that
 * flag says not to show them again.
 */
package it.torvetro.blipblip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.torvetro.blipblip.notification.CheckBoxDialog;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.HuaweiProtectedApps;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogManager {
    /**
     * Cached about dialog, built once by getAboutDialog. The constructor calls getAboutDialog, so
     * the dialog exists before showAbout or restoreAboutDialog runs.
     */
    AlertDialog aboutDialog;
    /**
     * Cached kill warning. It stays null while the don't-show preference is set, so each
     * showKillWarning call reads that preference again.
     */
    CheckBoxDialog killWarningDialog;
    /**
     * Cached protected-apps prompt. It is null when the preference says not to show it or when the
     * target settings activity cannot be opened.
     */
    CheckBoxDialog huaweiDialog;
    /**
     * True from showAbout until the OK button or a dismiss clears it. It is saved under
     * "about_dialog" so a recreated activity can reopen the dialog.
     */
    final AtomicBoolean aboutShown = new AtomicBoolean(false);

    public DialogManager(Activity activity) {
        getAboutDialog(activity);
    }

    /**
     * Returns the cached dialog, or builds it by inflating the about layout, wiring OK and dismiss
     * to clear aboutShown, and then filling the text views. Each link text is an HTML string
     * resource formatted with a label string. LinkMovementMethod makes its anchors respond to
     * taps; without it the links would render but not react.
     */
    private AlertDialog getAboutDialog(final Activity activity) {
        if (aboutDialog != null) {
            return aboutDialog;
        }
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View aboutLayout = inflater.inflate(R.layout.about, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppDialogTheme);
        builder.setTitle(R.string.about_dialog_title)
                .setView(aboutLayout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        aboutShown.set(false);
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                aboutShown.set(false);
            }
        });
        // The dialog is created before its text views are filled. They belong to the same inflated
        // layout, so the text set afterwards still appears in the dialog.
        aboutDialog = builder.create();

        final TextView textAuthorCoding = (TextView) aboutLayout.findViewById(R.id.about_pawel_torvetro);
        textAuthorCoding.setText(Html.fromHtml(String.format(activity.getString(R.string.about_pawel_torvetro),
                activity.getString(R.string.about_coding))));
        textAuthorCoding.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView textAuthorGraphics = (TextView) aboutLayout.findViewById(R.id.about_pawel_balaryn);
        textAuthorGraphics.setText(Html.fromHtml(String.format(activity.getString(R.string.about_pawel_balaryn),
                activity.getString(R.string.about_graphics))));
        textAuthorGraphics.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView textMoreApps = (TextView) aboutLayout.findViewById(R.id.about_more_apps);
        textMoreApps.setText(Html.fromHtml(String.format(activity.getString(R.string.about_more_apps_link),
                activity.getString(R.string.about_more_apps))));
        textMoreApps.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView textCommunity = (TextView) aboutLayout.findViewById(R.id.about_community);
        textCommunity.setText(Html.fromHtml(String.format(activity.getString(R.string.about_community_link),
                activity.getString(R.string.about_community))));
        textCommunity.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView textSupport = (TextView) aboutLayout.findViewById(R.id.about_support);
        textSupport.setText(Html.fromHtml(String.format(activity.getString(R.string.about_support),
                activity.getString(R.string.about_send_feedback))));
        textSupport.setMovementMethod(LinkMovementMethod.getInstance());

        // The version line is plain text, not HTML: about_version_format filled with the version
        // label and the version name from BlipController.
        final TextView textVersion = (TextView) aboutLayout.findViewById(R.id.text_about_version);
        textVersion.setText(activity.getString(R.string.about_version_format,
                activity.getString(R.string.about_version), BlipController.getVersionName(activity)));

        return aboutDialog;
    }


    /**
     * The flag is set before showing, so a state save while the dialog is open records it as
     * visible.
     */
    public void showAbout(final Activity activity) {
        aboutShown.set(true);
        getAboutDialog(activity).show();
    }

    /**
     * With a null bundle, as on a first launch, the flag keeps its current value, which is false
     * for a new instance, so nothing is shown.
     */
    public void restoreAboutDialog(Activity activity, Bundle bundle) {
        if (bundle != null) {
            aboutShown.set(bundle.getBoolean("about_dialog"));
        }
        if (aboutShown.get()) {
            getAboutDialog(activity).show();
        }
    }

    /**
     * Builds the kill warning only when the don't-show preference is false, so the checkbox always
     * starts unchecked on that path. The message is an HTML string with the action_send_logs label
     * inserted, and that same label is passed again for one of the buttons.
     */
    private CheckBoxDialog getKillWarningDialog(Context context,
                                                CheckBoxDialog.CheckedClickListener killWarningListener) {
        if (killWarningDialog != null) {
            return killWarningDialog;
        }

        final Spanned killMessage = Html.fromHtml(String.format(context.getResources().getString(R.string.app_killed_warning2),
                context.getString(R.string.action_send_logs)));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean dontShow = prefs.getBoolean(context.getString(R.string.key_dont_show_kill_warn), false);
        if (dontShow) {
            killWarningDialog = null;
        } else {
            killWarningDialog = new CheckBoxDialog(context, dontShow,
                    R.string.warning_dont_show_again, R.string.warning, killMessage, 0, R.string.dialog_ok, R.string.action_send_logs);
            killWarningDialog.setListener(killWarningListener);
        }
        return killWarningDialog;
    }

    /**
     * Unlike the kill warning, this getter checks the preference and the target activity on every
     * call, before looking at the cache. If nothing can handle the explicit intent for the
     * protected-apps screen, it writes the don't-show preference as true so later calls stop at
     * the first check. It then returns the current field, which is null when called from
     * showHuaweiDialog.
     */
    private CheckBoxDialog getHuaweiDialog(Context context,
                                                CheckBoxDialog.CheckedClickListener huaweiWarningListener) {

        final String key = context.getString(R.string.key_dont_show_huawei_protercted_apps);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean dontShow = prefs.getBoolean(key, false);
        if (dontShow) {
            huaweiDialog = null;
        } else {
            final Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (!HuaweiProtectedApps.canHandleIntent(context, intent)) {
                AppLogger.debug("DM", "Huawei dialog should not be shown again.");
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, true);
                editor.apply();
            } else {
                if (huaweiDialog != null) {
                    return huaweiDialog;
                }
                final String msg = String.format(context.getResources().getString(R.string.huawei_protected_apps_msg),
                        context.getString(R.string.app_name));
                huaweiDialog = new CheckBoxDialog(context, dontShow, R.string.warning_dont_show_again,
                        R.string.huawei_protected_apps_title, msg,
                        android.R.string.cancel, R.string.change_setting, 0);
                huaweiDialog.setListener(huaweiWarningListener);
            }
        }
        return huaweiDialog;
    }

    /**
     * Returns true only when the dialog was actually shown. MainActivity uses a false result to
     * try the protected-apps prompt instead.
     */
    public boolean showKillWarning(Context context,
                                   CheckBoxDialog.CheckedClickListener killWarningListener) {
        if (killWarningDialog == null) {
            killWarningDialog = getKillWarningDialog(context, killWarningListener);
        }
        if (killWarningDialog == null) {
            AppLogger.debug("DM", "Kill warning should not be showed again.");
            return false;
        }
        killWarningDialog.show();

        // The message view is looked up after show(), because AlertDialog creates its content
        // views when it is shown. Setting LinkMovementMethod there makes links in the HTML message
        // tappable. If the view is missing, only a warning is logged.
        final TextView message = (TextView) killWarningDialog.getDialog().findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            AppLogger.warn("DM", "Message view not found");
        }
        return true;
    }
    /**
     * Same contract as showKillWarning: returns false when the prompt is suppressed by preference
     * or its target screen cannot be opened.
     */
    public boolean showHuaweiDialog(Context context,
                                    CheckBoxDialog.CheckedClickListener huaweiWarningListener) {
        if (huaweiDialog == null) {
            huaweiDialog = getHuaweiDialog(context, huaweiWarningListener);
        }
        if (huaweiDialog == null) {
            return false;
        }
        huaweiDialog.show();
        return true;
    }

    /**
     * Must be called from the activity's onSaveInstanceState so that restoreAboutDialog can read
     * the key back.
     */
    public void saveAboutState(Bundle saveState) {
        saveState.putBoolean("about_dialog", aboutShown.get());
    }

    public interface ServiceEnableCallback{
        // Called after the user enables the service from the warning dialog
        void onComplete();
    }

    /**
     * Built fresh on each call and never cached. OK has no listener and only closes the dialog.
     * The enable button applies the default notification settings, then reports a change of the
     * "keep_service" preference key to BlipController, then runs the callback if one was given.
     */
    public static void showServiceDisabledWarning(final Activity activity, final ServiceEnableCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppDialogTheme);
        builder.setTitle(R.string.msg_foreground_service_off);
        builder.setMessage(R.string.warn_foreground_service_disabled);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton(R.string.service_enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BlipController.applyDefaultNotificationSettings(activity);
                BlipController.onPreferenceChanged(activity, ConfigStore.getPrefKeyName(activity, "keep_service"));
                if(callback!=null){
                    callback.onComplete();
                }
            }
        });
        builder.show();
    }
}
