/*
 * Edits a quiet-hours range through two time pickers shown one after the other. Each dialog first
 * reloads both times from the stored hours_from and hours_to strings in hour:minute form. A
 * positive close updates the matching calendar, offers the start and end pair to the change
 * listener, saves that end of the range as a string, and after the start step reopens the dialog
 * for the end. The editingEnd field carries the step between dialogs, and cancelling at either
 * step returns to the start step. The summary shows both times in the device's time format.
 */
package it.torvetro.blipblip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TimePicker;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Allow setting preferences for time periods.
@SuppressWarnings("unused")
public class TimePreference extends DialogPreference {
    /**
     * Only hour and minute are set on these; the date and seconds come from when they were
     * created.
     */
    private Calendar startCalendar, endCalendar;
    private TimePicker timePicker = null;
    /**
     * False while the dialog edits the start time, true while it edits the end time.
     */
    private boolean editingEnd = false;

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
        setDialogTitle(getContext().getString(R.string.quiet_hours_from));
        editingEnd = false;
        // Loading here fills the summary before the dialog is ever opened.
        onSetInitialValue(false, null);
    }

    @Override
    protected View onCreateDialogView() {
        // Both calendars are reloaded from storage before each dialog, so the picker starts from
        // the stored time, not from edits the listener rejected.
        onSetInitialValue(false, null);
        if (!editingEnd) {
            timePicker=new TimePicker(getContext());
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(startCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(startCalendar.get(Calendar.MINUTE));
        }
        else {
            timePicker=new TimePicker(getContext());
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(endCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(endCalendar.get(Calendar.MINUTE));
        }

        return(timePicker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            if (!editingEnd) {
                startCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                startCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            }
            else {
                endCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                endCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            }

            // The summary is refreshed from the edited calendars before the listener is asked, so
            // it changes even if the listener returns false.
            setSummary(getSummary());
            if (callChangeListener(new Pair<Calendar, Calendar>(startCalendar, endCalendar))) {
                if (!editingEnd) {
                    // Hour and minute are saved without zero padding, for example 7:05 becomes
                    // "7:5", which Integer.parseInt still reads back as 7 and 5.
                    editor.putString("key_quiet_time_start",
                            String.valueOf(startCalendar.get(Calendar.HOUR_OF_DAY)) +
                                    ":" +
                                    String.valueOf(startCalendar.get(Calendar.MINUTE)));
                }
                else {
                    editor.putString("key_quiet_time_end",
                            String.valueOf(endCalendar.get(Calendar.HOUR_OF_DAY)) +
                                    ":" +
                                    String.valueOf(endCalendar.get(Calendar.MINUTE)));
                }
                editor.apply();
                notifyChanged();
            }
            // After the start step the title switches and the dialog reopens for the end; after
            // the end step the state resets so the next click starts at the start time again,
            // whether or not the listener accepted.
            if (!editingEnd) {
                editingEnd = true;
                setDialogTitle(getContext().getString(R.string.quiet_hours_to));
                showDialog(null);
            }
            else {
                editingEnd = false;
                setDialogTitle(getContext().getString(R.string.quiet_hours_from));
            }
        }
        else {
            editingEnd = false;
            setDialogTitle(getContext().getString(R.string.quiet_hours_from));
            // Resets the picker to the start time so it matches the start step just restored.
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(startCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(startCalendar.get(Calendar.MINUTE));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // No default is taken from XML; values come only from storage.
        return(null);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both arguments are ignored; the calendars are always rebuilt from the stored strings.
        AppLogger.warn("TP", "Ignoring arguments to onSetInitialValue");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            String timeFrom = ConfigStore.getString(getContext(), prefs, "hours_from");
            // Each string must be two numbers split by a colon, for example "22:30" gives hour 22
            // and minute 30; a missing or non-numeric part makes the parsing below throw.
            String[] startTime = timeFrom.split(":");
            String timeTo = ConfigStore.getString(getContext(), prefs, "hours_to");
            String[] endTime = timeTo.split(":");

            startCalendar = new GregorianCalendar();
            startCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime[0]));
            startCalendar.set(Calendar.MINUTE, Integer.parseInt(startTime[1]));

            endCalendar = new GregorianCalendar();
            endCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime[0]));
            endCalendar.set(Calendar.MINUTE, Integer.parseInt(endTime[1]));

            setSummary(getSummary());
        }
    }

    @Override
    public CharSequence getSummary() {
        String summary;
        if (startCalendar == null || endCalendar == null) {
            return null;
        }

        // Both ends use the device's time format, so start 22:30 and end 7:00 show for example as
        // "22:30 - 07:00" with a 24-hour setting.
        summary = DateFormat.getTimeFormat(getContext()).format(new Date(startCalendar
                .getTimeInMillis())) + " - " + DateFormat.getTimeFormat(getContext())
                .format(new Date(endCalendar.getTimeInMillis()));

        return summary;
    }
}
