/*
 * Builds MainActivity and lets the main looper run its queue. It then prints the values shown by
 * the main screen's widgets, renders the window's decor view into a bitmap and writes that bitmap
 * as a PNG file.
 */
package it.torvetro.blipblip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, prints what the main screen shows and saves a picture of it
 * under target/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted while starting, so the printed
        // values and the drawing reflect the settled screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Next notification: " + text(activity, R.id.next_notification));
        System.out.println("Period: " + ((Spinner) activity.findViewById(R.id.periodSpinner)).getSelectedItem());
        System.out.println("Sound: " + ((Spinner) activity.findViewById(R.id.soundSpinner)).getSelectedItem());
        // The vibration line joins the switch state and the selected pattern, for example "on, "
        // followed by the spinner item.
        System.out.println("Vibration: " + (((SwitchCompat) activity.findViewById(R.id.vibrateSwitch)).isChecked() ? "on, " : "off, ")
                + ((Spinner) activity.findViewById(R.id.vibrateSpinner)).getSelectedItem());
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekVolume);
        System.out.println("Volume: " + volume.getProgress() + " of " + volume.getMax());
        // actionSwitch can be null, so the line prints "not shown" instead of dereferencing it.
        System.out.println("Service switch: " + (activity.actionSwitch == null ? "not shown"
                : activity.actionSwitch.isChecked() ? "on" : "off"));

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size at four bytes per pixel; the class
        // runs in native graphics mode, which makes this draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist; the quality value of 100 has no effect because PNG is lossless.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names another view type.
     */
    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
