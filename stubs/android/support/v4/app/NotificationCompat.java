// Stand-in for the Android support library (stubs/, see README): the builder hands on to
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builder calls go straight to the framework builder, so setShowWhen and setColor need the API
 * levels that added them, where the library skips such calls on older devices.
 */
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

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setShowWhen(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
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

        public Notification getNotification() {
            return builder.getNotification();
        }

        public Notification build() {
            return builder.build();
        }
    }
}
