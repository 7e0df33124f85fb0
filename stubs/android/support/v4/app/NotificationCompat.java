// Stand-in for the Android support library (stubs/, see README): the builder hands on to
// android.app.Notification.Builder under the short names the app calls.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Whether the time is shown. */
        public Builder a(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        /** Time of the notification. */
        public Builder a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Text. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Accent colour. */
        public Builder c(int color) {
            builder.setColor(color);
            return this;
        }

        /** Priority, -2 to 2. */
        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Removed when tapped. */
        public Builder c(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Cannot be swiped away. */
        public Builder b(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Intent sent on a tap. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Vibration pattern. */
        public Builder a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Builder addAction(Action action) {
            return addAction(action.icon, action.title, action.intent);
        }

        /** Builds by the path of releases before API 16. */
        public Notification a() {
            return builder.getNotification();
        }

        /** Builds. */
        public Notification b() {
            return builder.build();
        }
    }
}
