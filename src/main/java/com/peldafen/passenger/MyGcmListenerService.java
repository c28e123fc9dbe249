/*
 * Handles incoming Firebase push messages and token refreshes. onMessageReceived copies the whole
 * data payload into a Bundle and passes it, with an id taken from the time of day, to
 * sendNotification. sendNotification shows the title as a toast. It then either posts a sticky
 * PushNotificationEvent, when an EventBus subscriber for it exists, or builds a system
 * notification that opens MainActivity. onNewToken stores the current token in default shared
 * preferences under the R.string.pushtoken key, and RegistrationIntentService reads that key back.
 */
package com.peldafen.passenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.events.PushNotificationEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class MyGcmListenerService extends FirebaseMessagingService{



    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // String.valueOf turns a missing "message" or "title" key into the text "null" rather than
        // a null reference.
        String messageString = String.valueOf(data.get("message"));
        String title = String.valueOf(data.get("title"));

        // Milliseconds since midnight, 0 to 86,399,999, used as the notification id: a push at
        // 10:00:00.500 gets 36,000,500, so each push gets its own notification unless two share a
        // millisecond or fall at the same time on different days.
        int id = DateTime.now().getMillisOfDay();

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + messageString);

        // Both branches are empty, so topic and direct messages are handled the same way.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }
        // Every data pair, including "message" and "title", is copied as a string so the receiver
        // sees the full payload.
        Bundle bundle = new Bundle();
        for(Map.Entry<String,String> extra : data.entrySet())
        {
            String key = extra.getKey();
            String value = extra.getValue();

            bundle.putString(key, value);
        }

        sendNotification(id, title, messageString, bundle);

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Shows the push title as a toast and either hands the push to an event bus
     * subscriber or posts it as a system notification.
     *
     * @param title   title of the received push message.
     */
    private void sendNotification(int id, String title, String message, Bundle bundle) {
        Log.e("MyGcmListenerService", "sendNotification: "+ "push binnen");

        // A Toast needs a looper thread, so it is posted to the main thread rather than shown from
        // the messaging callback's thread.
        BackgroundExecutor.executeOnMainThread(() -> Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show());
        PushNotificationEvent pushnotification;
        // When a PushNotificationEvent subscriber is registered, the push goes over the bus only
        // and no system notification is built.
        if (EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class)) {
            // try to remove any previous one
            EventBus.getDefault().removeAllStickyEvents();
            pushnotification = new PushNotificationEvent(bundle);
            // Sticky posting keeps the event, so a subscriber that registers later still receives
            // the latest push.
            EventBus.getDefault().postSticky(pushnotification);

            Log.e("MyGcmListenerService", "sendNotification: "+ "eventbus");
        } else {

            Notification.Builder notificationBuilder = new Notification.Builder(this);
            NotificationManager manager =( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );

            pushnotification = new PushNotificationEvent(bundle);
            Log.e("MyGcmListenerService", "sendNotification: "+ "bundle " + bundle.getString("message"));

            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
            // CLEAR_TOP reuses an existing MainActivity and closes activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("notification", pushnotification);
            // With the fixed request code 0 and FLAG_UPDATE_CURRENT, all notifications share one
            // PendingIntent whose extras are replaced by the newest push. FLAG_ONE_SHOT lets it
            // fire once. FLAG_IMMUTABLE is required on Android 12 and above.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder = new Notification.Builder(getApplicationContext())
                        .setAutoCancel(true)
                        .setLights(Color.argb(0xFF, 0xFF, 0, 0xFF), 500, 1500)
                        .setGroup("ride_status")
                        .setGroupSummary(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentText(message)
                        .setContentIntent(pendingIntent);


                // Android O and above drop notifications without a channel; creating a channel or
                // group whose id already exists does not duplicate it, so this runs on every push.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannelGroup manageGroup = new NotificationChannelGroup("pushes", "pushes");
                    String channel_id = "push";
                    NotificationChannel mChannel = new NotificationChannel(channel_id, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);

                    mChannel.setGroup("pushes");
                    manager.createNotificationChannelGroup(manageGroup);
                    manager.createNotificationChannel(mChannel);
                    notificationBuilder.setChannelId(mChannel.getId());
                    notificationBuilder.setGroupSummary(true);
                }

            }else {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
            }
            // Posting with an existing id replaces that notification instead of adding one.
            manager.notify(id, notificationBuilder.build());
            Log.e("MyGcmListenerService", "sendNotification: "+ "in balk gemaakt");
        }




    }

    /**
     * Stores the push token in the default shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.pushtoken), token).apply();
    }

}
