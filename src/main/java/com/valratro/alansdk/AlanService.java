/*
 * A started service that stays in the foreground with a low-importance notification while the
 * microphone is in use, and posts or clears a separate high-importance notification holding
 * recognized speech text. An intent without a "type" extra creates both channels and puts the
 * service in the foreground. An intent from getSpeechIntent carries that extra: with a payload it
 * posts the speech notification, and without one it cancels it. The static isRunning flag is true
 * from onCreate until onDestroy, so other code can tell whether the service exists. Binding is not
 * supported.
 */
package com.valratro.alansdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.valratro.alansdk.logging.AlanLogger;

public class AlanService extends Service {

    /**
     * Channel for the foreground notification; the speech channel below is separate, so the two
     * can have different importance levels.
     */
    public static final String CHANNEL_ID = "AlanForegroundServiceChannelID";
    public static final String SPEECH_TO_TEXT_CHANNEL_ID = "AlanSpeechToTextChannelID";
    public static boolean isRunning;

    private static final String TYPE = "type";
    private static final String PAYLOAD = "payload";

    private static final String TYPE_UNKNOWN = "unknown";
    private static final String TYPE_RECOGNIZED = "recognized";
    private static final String TYPE_RESPONSE = "response";

    private static final int SPEECH_2_TEXT_NOTIFICATION_ID = 101;

    /**
     * A null speech leaves out the payload, which makes onStartCommand cancel the speech
     * notification instead of posting it: getSpeechIntent(ctx, "hello") shows "hello",
     * getSpeechIntent(ctx, null) clears it.
     */
    public static Intent getSpeechIntent(Context context, String speech) {
        Intent intent = new Intent(context, AlanService.class);
        intent.putExtra(TYPE, TYPE_RECOGNIZED);
        if (speech != null) {
            intent.putExtra(PAYLOAD, speech);
        }
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    private Notification buildNotification(String text) {
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Alan Service")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_button_logo_state_01)
                .setContentIntent(pendingIntent)
                .build();
    }

    private Notification buildS2TNotification(String text) {
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, SPEECH_TO_TEXT_CHANNEL_ID)
                .setContentTitle("Alan Service")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_button_logo_state_01)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service after killing it, so
        // nothing is posted and it stays sticky.
        if (intent == null) {
            return START_STICKY;
        }

        // Only the presence of the type extra is checked; its value is never read.
        if (intent.hasExtra(TYPE)) {
            if (intent.hasExtra(PAYLOAD)) {
                Notification notification = buildS2TNotification(intent.getStringExtra(PAYLOAD));
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 101 means each new recognized text replaces the previous
                // notification instead of stacking.
                manager.notify(SPEECH_2_TEXT_NOTIFICATION_ID, notification);
            } else {
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(SPEECH_2_TEXT_NOTIFICATION_ID);
            }
        } else {
            String appName = getResources().getString(R.string.app_name);
            // Channels must exist before a notification uses them on Android O and later; creating
            // a channel whose id already exists does not add a second one, so repeated start
            // commands are harmless.
            createNotificationChannel();
            createSpeech2TextChannel();
            Notification notification = buildNotification(appName + " is listening to your microphone");
            // Foreground id 1 differs from the speech id 101, so posting or cancelling speech text
            // never touches the foreground notification.
            startForeground(1, notification);
        }
        return START_STICKY;
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Alan foreground service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void createSpeech2TextChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    SPEECH_TO_TEXT_CHANNEL_ID,
                    "Alan speech recognition channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onDestroy() {
        AlanLogger.i("Service destroyed");
        // The flag is cleared before the superclass teardown.
        isRunning = false;
        super.onDestroy();
    }

}
