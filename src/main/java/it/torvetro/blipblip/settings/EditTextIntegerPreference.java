package it.torvetro.blipblip.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A text preference that stores its value as a signed integer string. Input that cannot be parsed
 * is stored as "0".
 */
public class EditTextIntegerPreference extends EditTextPreference {
	private Integer value;

	public EditTextIntegerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each constructor sets the same numeric, signed input type on the edit box.
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	public EditTextIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	public EditTextIntegerPreference(Context context) {
		super(context);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	@Override
	public void setText(String text) {
		// The dependency state is captured before the value changes, so dependents are notified
		// when blocking flips.
		final boolean wasBlocking = shouldDisableDependents();

		value = parseInteger(text);

		// Text that is empty, null or out of int range is persisted as "0". Input such as "007" is
		// stored in normalised form as "7". The parent's text, which shouldDisableDependents reads,
		// is set with it.
		super.setText(value != null ? String.valueOf(value) : "0");

		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	@Override
	public String getText() {
		// This reports the parsed value rather than the raw text. Before any setText it returns
		// "0".
		return value != null ? String.valueOf(value) : "0";
	}

	private static Integer parseInteger(String text) {
		Integer result = null;
		try {
			// Integer.parseInt throws NumberFormatException for null, empty and overflowing input.
			// The catch turns all of these into a null result.
			result = Integer.parseInt(text);
		} catch (NumberFormatException e) {
		}

		return result;
	}
}
