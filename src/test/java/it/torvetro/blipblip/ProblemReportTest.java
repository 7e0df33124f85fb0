/*
 * Covers the problem report started from the send-logs menu item. sendReport opens the dialog,
 * checks its title and default checkbox, types the text, confirms it and unwraps the e-mail intent
 * from the chooser the activity starts. The tests check the subject, text and readable
 * attachments, the inline variant that puts everything in the body, and that a half-typed report
 * survives leaving the app and recreation.
 */
package it.torvetro.blipblip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProblemReportTest {

    @Before
    public void setUp() {
        // Fixes the memory figures the app logs, so the device information in the report can be
        // built.
        Device.prepare();
    }

    /** Writes a report from the menu and returns the e-mail the chooser is given. */
    private Intent sendReport(String text) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_send_logs);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report a problem", shadowOf(dialog).getTitle().toString());
        // The checkbox starts ticked.
        assertTrue(((CheckBox) dialog.findViewById(R.id.feedback_dialog_checkbox)).isChecked());
        ((EditText) dialog.findViewById(R.id.feedback_dialog_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real e-mail intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void reportGoesOutWithSubjectTextAndReadableAttachments() throws Exception {
        Intent mail = sendReport("It stopped blipping.");

        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("BlipBlip problem (v1.47)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It stopped blipping.", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Four files are attached; the second is opened through the content resolver to show its
        // URI can be read and that it holds the configuration.
        assertEquals(4, attachments.size());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(attachments.get(1))) {
            // The \A delimiter makes the scanner read the whole stream as one token.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("Configuration:"));
        }
    }

    @Test
    public void inlineReportCarriesEverythingInTheText() {
        // With inline attachments on, the configuration and device information go into the body
        // ahead of the typed text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_inline_attachements", true).commit();

        Intent mail = sendReport("Late again.");

        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Configuration:"));
        assertTrue(body.contains("Device information:"));
        assertTrue(body.endsWith("Late again."));
        // The stream extra is still present but holds no attachments.
        assertFalse(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).iterator().hasNext());
    }

    @Test
    public void typedReportSurvivesLeavingTheAppAndALaterRotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_send_logs);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.feedback_dialog_text)).setText("Half typed");

        // Going to the background with state saved and back, then recreating, must both keep the
        // dialog and its typed text.
        controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
        controller.recreate();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report a problem", shadowOf(dialog).getTitle().toString());
        assertEquals("Half typed", ((EditText) dialog.findViewById(R.id.feedback_dialog_text)).getText().toString());
    }
}
