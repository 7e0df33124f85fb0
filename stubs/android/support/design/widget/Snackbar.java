// Stand-in for the Android design support library (stubs/, see README): a bar with a text and an
// action button at the bottom of the nearest FrameLayout at or above the given view. It stays until
// dismissed, the only length the app asks for, or until another bar is shown.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;

    private static Snackbar shown;

    private final FrameLayout parent;
    private final LinearLayout bar;
    private final Button action;

    private Snackbar(View view, CharSequence text) {
        parent = findFrame(view);
        Context context = view.getContext();
        bar = new LinearLayout(context);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);

        TextView textView = new TextView(context);
        // The stub has no resources of its own, so the app's id is looked up by name.
        textView.setId(context.getResources().getIdentifier("snackbar_text", "id", context.getPackageName()));
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        bar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Borderless, its text in the theme's accent colour until setActionTextColor sets another.
        action = new Button(context, null, android.R.attr.borderlessButtonStyle);
        TypedArray accent = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        action.setTextColor(accent.getColor(0, Color.WHITE));
        accent.recycle();
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /**
     * Takes the nearest FrameLayout; the library's Snackbar prefers a CoordinatorLayout or the
     * content frame.
     */
    private static FrameLayout findFrame(View view) {
        View current = view;
        while (current != null && !(current instanceof FrameLayout)) {
            ViewParent next = current.getParent();
            current = next instanceof View ? (View) next : null;
        }
        return (FrameLayout) current;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        // The duration is ignored, so every bar stays until dismissed; the library's Snackbar
        // times out LENGTH_SHORT and LENGTH_LONG.
        return new Snackbar(view, text);
    }

    public static Snackbar make(View view, int textRes, int duration) {
        return make(view, view.getResources().getText(textRes), duration);
    }

    /** A tap on the action runs the listener, if any, and dismisses the bar. */
    public Snackbar setAction(int textRes, final View.OnClickListener listener) {
        action.setText(textRes);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return this;
    }

    public View getView() {
        return bar;
    }

    public Snackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    /** One bar at a time: the bar shown last is dismissed first. */
    public void show() {
        if (shown != null && shown != this) {
            shown.dismiss();
        }
        shown = this;
        if (bar.getParent() == null) {
            parent.addView(bar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void dismiss() {
        if (bar.getParent() != null) {
            parent.removeView(bar);
        }
    }
}
