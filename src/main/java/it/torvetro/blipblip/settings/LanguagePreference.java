/*
 * A list preference that opens a fixed web page when the dialog's negative button is pressed, on
 * top of the normal list dialog handling.
 */
package it.torvetro.blipblip.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import it.torvetro.blipblip.BlipApplication;

public class LanguagePreference extends ListPreference {

	public LanguagePreference(Context context) {
		super(context);
	}

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LanguagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LanguagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				// The page is started from the application context, which is not an activity, so
				// FLAG_ACTIVITY_NEW_TASK is needed to launch it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String url = "https://plus.google.com/+ExampleDeveloper/posts/example";
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BlipApplication.getAppContext().startActivity(intent);
				break;
		}

		// super.onClick runs for every button, including the negative one, so the list preference
		// still handles the press after the page is launched.
		super.onClick(dialog, which);
	}
}
