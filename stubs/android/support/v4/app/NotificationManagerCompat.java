// Stand-in for the Android support library (stubs/, see README): hands on to NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Only untagged notify and cancel are passed to the system NotificationManager.
 */
public class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
