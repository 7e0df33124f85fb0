/*
 * Edits the start and end of a quiet period through two TimePicker dialogs shown one after the
 * other. onSetInitialValue loads both times from the "hours_from" and "hours_to" config strings in
 * "H:M" form; it runs at construction and again whenever a dialog view is built. editingEnd
 * decides which time the open dialog edits. Confirming the start time switches to the end time and
 * reopens the dialog, confirming the end time switches back, and cancelling also resets to the
 * start time. Each confirmed step offers both calendars to callChangeListener and, if accepted,
 * stores that time as an "H:M" string.
 */
package it.torvetro.blipblip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TimePicker;

import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Time picker preference to be used with android's preference activity.
 */
public class TimePreference extends DialogPreference {

    /**
     * Tag passed to AppLogger.warn.
     */
    private static final String logTag = TimePreference.class.getSimpleName();

    /**
     * Construct from super-class parameters.
     * 
     * @param context
     *            The context to be used.
     */
    public TimePreference(Context context) {
        this(context, null);
    }

    /**
     * Construct from super-class parameters.
     * 
     * @param context
     *            The context to be used.
     * @param attrs
     *            The attribute set to use.
     */
    public TimePreference(Context context, AttributeSet attrs) {
        // Both shorter constructors funnel into the three-argument one, using the platform's
        // dialog preference style.
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    /**
     * Construct from super-class parameters.
     * 
     * @param context
     *            The context to be used.
     * @param attrs
     *            The attribute set to use.
     * @param defStyle
     *            The definition style to use.
     */
    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
        setDialogTitle(this.getContext().getString(R.string.quiet_hours_from));

        // Every new instance begins by editing the start time.
        editingEnd = false;

        // Loads both calendars at once, so getSummary can format them before any dialog opens; the
        // arguments are ignored.
        onSetInitialValue(false, null);
    }

    /**
     * Holds the quiet start hour and minute; its other fields keep the date and seconds from when
     * it was loaded.
     */
    private Calendar startTime;

    private Calendar endTime;

    /**
     * Used to set the start or end time of the quiet period
     */
    private TimePicker timePicker = null;

    /**
     * Set to true once set time clicked once, so know if setting end period
     */
    private boolean editingEnd = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getSummary() {
        // Both calendars stay null if the first load found no preferences, and then no summary is
        // shown.
        if (startTime == null || endTime == null) {
            return null;
        }
        // Each time uses the device's time format. For example, a start of 22:00 and an end of
        // 07:30 print start first, then " - ", then end, even though the end is earlier in the
        // day.
        return android.text.format.DateFormat.getTimeFormat(getContext()).format(
                new Date(startTime.getTimeInMillis()))
                + " - "
                + android.text.format.DateFormat.getTimeFormat(getContext()).format(
                        new Date(endTime.getTimeInMillis()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View onCreateDialogView() {
        // Rebuilds both calendars from the stored config each time a dialog view is created, so
        // the picker opens on the stored times.
        onSetInitialValue(false, null);


        // Check whether it's starting or ending time we need to set
        if (!editingEnd) {
            // A fresh picker replaces the field, and onDialogClosed reads from this one.
            timePicker = new TimePicker(getContext());
            timePicker
                    .setIs24HourView(
                            android.text.format.DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(startTime.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(startTime.get(Calendar.MINUTE));
        } else {
            timePicker = new TimePicker(getContext());
            timePicker
                    .setIs24HourView(
                            android.text.format.DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(endTime.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(endTime.get(Calendar.MINUTE));
        }
        return (timePicker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // Handle start time
            if (!editingEnd) {
                // getCurrentHour is 0–23 even when the picker shows a 12-hour clock, matching
                // HOUR_OF_DAY.
                startTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                startTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            } else {
                // Handle end time
                endTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                endTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            }

            setSummary(getSummary());
            // The listener always receives both calendars, even though only one was edited. If it
            // returns false, nothing is written, but the in-memory time and the summary are
            // already updated.
            if (callChangeListener(new Pair<Calendar, Calendar>(startTime, endTime))) {
                if (!editingEnd) {
                    // The hour and minute are written without zero padding, so 7:05 is stored as
                    // "7:5".
                    editor.putString("key_quiet_time_start",
                            String.valueOf(startTime.get(Calendar.HOUR_OF_DAY)) + ":"
                                    + String.valueOf(startTime.get(Calendar.MINUTE)));
                } else {
                    editor.putString("key_quiet_time_end",
                            String.valueOf(endTime.get(Calendar.HOUR_OF_DAY)) + ":"
                                    + String.valueOf(endTime.get(Calendar.MINUTE)));
                }
                editor.apply();
                // Asks the hierarchy to redraw this preference with its new summary.
                notifyChanged();
            }


            if (!editingEnd) {
                editingEnd = true;
                this.setDialogTitle(this.getContext().getString(R.string.quiet_hours_to));
                // Reopens right away; onCreateDialogView now sees editingEnd true and builds the
                // picker from the end time.
                this.showDialog(null);
            } else {
                // After the end time, the next click starts again at the start time.
                editingEnd = false;
            }
        } else {
            // Cancelled: go back to editing the start time
            editingEnd = false;
            // Resets the last picker to the start time.
            timePicker
                    .setIs24HourView(
                            android.text.format.DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(startTime.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(startTime.get(Calendar.MINUTE));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // No XML default is used; the values come from the config store.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object objBadHack) {
        // Both parameters are always ignored, and the stored config is read instead.
        AppLogger.warn(logTag, "Ignoring arguments to onSetInitialValue");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // If no preferences are returned, the calendars and the summary keep their previous
        // values.
        if (settings != null) {

            final String prefFromHour = ConfigStore.getString(getContext(), settings,
                    "hours_from");
            // Expects "H:M", so "22:30" splits into ["22","30"]. A value with no colon throws
            // ArrayIndexOutOfBoundsException below, and a non-numeric part throws
            // NumberFormatException.
            final String[] from = prefFromHour.split(":");

            final String prefToHour = ConfigStore.getString(getContext(), settings, "hours_to");
            final String[] to = prefToHour.split(":");

            // A new GregorianCalendar starts at the current moment, and only the hour and minute
            // are replaced.
            startTime = new GregorianCalendar();
            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from[0]));
            startTime.set(Calendar.MINUTE, Integer.parseInt(from[1]));

            endTime = new GregorianCalendar();
            endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to[0]));
            endTime.set(Calendar.MINUTE, Integer.parseInt(to[1]));

            setSummary(getSummary());
        }
    }
}
