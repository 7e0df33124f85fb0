/*
 * Builds and launches a support email that carries log, configuration, device info and
 * installed-app reports taken from BlipController. Each report either goes into the body or is
 * written to a file in the app's files directory and attached through the FileProvider authority;
 * if writing the file fails, that report falls back into the body. Logs are gathered only when
 * setIncludeLogs was enabled and the debug-logs preference is on. Configure with the setters, then
 * call sendEmail, which opens a chooser instead of sending directly.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FeedbackEmail {

    private String subject;
    private String body;
    /**
     * The caller's request; sendEmail also requires the debug-logs preference.
     */
    private boolean includeLogs;
    /**
     * Each inline flag puts that report in the body instead of an attachment; all start false, so
     * without setInlineAll every report is attached.
     */
    private boolean inlineLogs;
    private boolean inlineDeviceInfo;
    private boolean inlineConfig;
    private boolean inlineApps;

    public FeedbackEmail(String subject) {
        this.subject = subject;
        this.includeLogs = false;
    }

    /**
     * Sets all four inline flags together; there are no per-report setters.
     */
    public void setInlineAll(boolean inline) {
        this.inlineLogs = inline;
        this.inlineDeviceInfo = inline;
        this.inlineConfig = inline;
        this.inlineApps = inline;
    }

    public void setIncludeLogs(boolean includeLogs) {
        this.includeLogs = includeLogs;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void sendEmail(Context context) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, this.subject);

        StringBuilder emailBody = new StringBuilder();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debugLogsDefault = context.getResources().getBoolean(R.bool.debug_logs_default);
        // A local value read from preferences, separate from the field this.includeLogs; both must
        // be true.
        boolean includeLogs = settings.getBoolean(context.getString(R.string.key_debug_logs), debugLogsDefault);
        Uri logsPath = null;
        if (includeLogs && this.includeLogs) {
            String logs = BlipController.getLogReport();
            if (inlineLogs) {
                emailBody.append("\n\n\nBelow are logs from my device:\n");
                emailBody.append(logs);
            } else {
                // The file name is fixed, so each send overwrites the previous file.
                File logsFile = FileUtils.getFileInFilesDir(context, "blipblip_logs.txt");
                try {
                    FileUtils.writeFile(logsFile, logs);
                    // The authority string must match the app's declared FileProvider for
                    // getUriForFile to succeed.
                    logsPath = FileProvider.getUriForFile(context, "it.torvetro.blipblip.fileprovider", logsFile);
                } catch (IOException ioe) {
                    emailBody.append("\n\n\nBelow are logs from my device:\n");
                    emailBody.append(logs);
                }
            }
        }

        String config = BlipController.buildConfigurationReport(context);
        Uri configPath = null;
        if (inlineConfig) {
            emailBody.append(config);
        } else {
            File configFile = FileUtils.getFileInFilesDir(context, "blipblip_config.txt");
            try {
                FileUtils.writeFile(configFile, config);
                configPath = FileProvider.getUriForFile(context, "it.torvetro.blipblip.fileprovider", configFile);
            } catch (IOException ioe) {
                emailBody.append(config);
            }
        }

        String deviceInfo = BlipController.getDeviceInfo();
        Uri deviceInfoPath = null;
        if (inlineDeviceInfo) {
            emailBody.append(deviceInfo);
        } else {
            File deviceInfoFile = FileUtils.getFileInFilesDir(context, "device_info.txt");
            try {
                FileUtils.writeFile(deviceInfoFile, deviceInfo);
                deviceInfoPath = FileProvider.getUriForFile(context, "it.torvetro.blipblip.fileprovider", deviceInfoFile);
            } catch (IOException ioe) {
                emailBody.append(deviceInfo);
            }
        }

        String installedApps = BlipController.getInstalledAppsReport(context);
        Uri installedAppsPath = null;
        if (inlineApps) {
            emailBody.append(installedApps);
        } else {
            File installedAppsFile = FileUtils.getFileInFilesDir(context, "apps.txt");
            try {
                FileUtils.writeFile(installedAppsFile, installedApps);
                installedAppsPath = FileProvider.getUriForFile(context, "it.torvetro.blipblip.fileprovider", installedAppsFile);
            } catch (IOException ioe) {
                emailBody.append(installedApps);
            }
        }

        // The caller's text comes after any inlined reports.
        emailBody.append(this.body);

        intent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        // Lets the receiving mail app read the shared file URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Attachments go in the order device info, config, logs, apps; a report that was inlined
        // or failed to write has a null URI and is skipped.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (deviceInfoPath != null) {
            uris.add(deviceInfoPath);
        }
        if (configPath != null) {
            uris.add(configPath);
        }
        if (logsPath != null) {
            uris.add(logsPath);
        }
        if (installedAppsPath != null) {
            uris.add(installedAppsPath);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email_description)));
    }
}
