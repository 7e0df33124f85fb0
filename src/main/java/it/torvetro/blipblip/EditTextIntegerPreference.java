package it.torvetro.blipblip;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Class to handle edit-text integer preferences
 */
public class EditTextIntegerPreference extends EditTextPreference {

    /**
     * Constructor, passes info to super
     * 
     * @param context
     */
    public EditTextIntegerPreference(Context context) {
        super(context);
        // Accepts digits and a leading minus sign, so negative integers can be typed.
        this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    /**
     * Constructor, passes info to super
     * 
     * @param context
     * @param attrs
     */
    public EditTextIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    /**
     * Constructor, passes info to super
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public EditTextIntegerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    private Integer value;

    /**
     * Convert string to number value; on parse failure, use 0. On success or
     * failure, persist the value of this method
     * 
     * @see android.preference.EditTextPreference#setText(java.lang.String)
     */
    @Override
    public void setText(String aString) {
        // The blocking state is captured before the value changes, so dependents are notified
        // when that state flips.
        final boolean wasBlocking = shouldDisableDependents();
        // Set the text
        value = parseInteger(aString);
        // Set the parent's text, which shouldDisableDependents reads, and save it to persistent
        // storage
        super.setText((value != null ? value.toString() : "0"));
        // Data has changed, notify so UI can be refreshed!
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Returns the value as a string
     * 
     * @return 0 if null, or the integer as a string
     */
    @Override
    public String getText() {
        // The value is null before any setText call or after a failed parse, and both cases read
        // back as "0".
        return (this.value != null ? this.value.toString() : "0");
    }

    /**
     * Convert a string to an integer
     * 
     * @param aString
     *            The string to parse
     * @return null if the string isn't an integer, otherwise the integer
     *         representation of the string.
     */
    private static Integer parseInteger(String aString) {
        Integer parsedInt = null;
        try {
            // Throws NumberFormatException for null, empty, non-numeric or out-of-range text, and
            // each of these yields null.
            parsedInt = Integer.parseInt(aString);
        } catch (NumberFormatException e) {
            // not an integer
        }
        return parsedInt;
    }
}
