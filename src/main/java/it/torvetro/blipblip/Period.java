/*
 * Holds the fixed list of selectable reminder periods and tracks which one is selected. The list
 * is built once from string resources and cached in a static field. The selection is an index
 * stored in default shared preferences, and getSelected looks that index up in the list, so the
 * stored index and the list order must match.
 */
package it.torvetro.blipblip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Period
{
    /**
     * Cache shared by all static accessors; it is null until the first getPeriods call and again
     * after clearCache, which forces the labels to be reloaded from resources.
     */
    private static ArrayList<Period> periods = null;

    private String label;
    private int minutes;

    public Period(int _minutes, String _label)
    {
        label = _label;
        minutes = _minutes;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public static ArrayList<Period> getPeriods(Context context)
    {
        if (periods == null)
        {
            // Order matters: the saved selection is an index into this list, so inserting an entry
            // shifts every later one.
            periods = new ArrayList<Period>();
            periods.add(new Period(1, context.getString(R.string.period_1_minute)));
            periods.add(new Period(5, context.getString(R.string.period_5_minutes)));
            periods.add(new Period(10, context.getString(R.string.period_10_minutes)));
            periods.add(new Period(15, context.getString(R.string.period_15_minutes)));
            periods.add(new Period(20, context.getString(R.string.period_20_minutes)));
            periods.add(new Period(30, context.getString(R.string.period_30_minutes)));
            periods.add(new Period(60, context.getString(R.string.period_60_minutes)));
        }

        return periods;
    }

    public static void clearCache()
    {
        periods = null;
    }

    public static Period[] getPeriodArray(Context context)
    {
        ArrayList<Period> periods = getPeriods(context);

        return periods.toArray(new Period[periods.size()]);
    }

    public static int getSelectedIndex(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lastItem = getPeriods(context).size() - 1;
        int searchIndex = prefs.getInt("selectedPeriodItem", lastItem);

        // Indexes past the end are clamped to the last entry: with seven periods lastItem is 6, so
        // a stored 7 reads as 6 (60 minutes); the default when nothing is stored is also 6.
        if (searchIndex > lastItem - 1)
            searchIndex = lastItem;

        return searchIndex;
    }

    public static void saveSelectedIndex(SharedPreferences prefs, int index)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("selectedPeriodItem", index);
        edit.apply();
    }

    public static Period getSelected(Context context)
    {
        return getPeriods(context).get(getSelectedIndex(context));
    }

    @Override
    public String toString()
    {
        return label;
    }
}
