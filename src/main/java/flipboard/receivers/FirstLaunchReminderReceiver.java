package flipboard.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

/**
 * The "come back" notification of a first launch left unfinished: scheduled when a first-launch
 * screen goes away, cancelled when one shows again. Tapping it reopens first launch through the
 * launcher, which hands extra_from_reminder_notification on to the first-launch screen.
 */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    static final long REMINDER_DELAY_MS = 24 * 60 * 60 * 1000L;
    static final int NOTIFICATION_ID = 1337;
    static final String CHANNEL_ID = "first_launch_reminder";

    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, FirstLaunchReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, alarmIntent(context));
    }

    public static void cancelReminder(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context));
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    public static void handleReminderClicked() {
        UsageEvent.create(UsageEvent.EventAction.click_notification, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, UsageEvent.NAV_FROM_REMINDER_NOTIFICATION)
                .submit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing to remind of once first launch is done
        if (!FlipboardManager.instance.isFirstLaunch()) {
            return;
        }
        Intent launch = LaunchActivity.createIntent(context).putExtra("extra_from_reminder_notification", true);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.fl_widget_icon_flip_caret_only)
                .setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
