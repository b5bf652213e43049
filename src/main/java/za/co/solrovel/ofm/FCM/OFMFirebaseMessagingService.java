/*
 * Turns incoming FCM messages that carry a notification payload into local notifications, choosing
 * the screen a tap opens from the message's HAS_PODCAST data value. A missing value opens
 * MainActivity, the exact string "false" opens ArticleActivity, and any other value opens
 * ArticleWithPodcastsActivity; both article screens get ARTICLE_ID as the "tid" extra. Each branch
 * posts under notification id 0, so a new notification replaces the previous one. Every received
 * message is also logged to analytics with its article id and body. Token handling is inherited
 * from OFMFirebaseInstanceIDService.
 */
package za.co.solrovel.ofm.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.MainActivity;
import za.co.solrovel.ofm.Media.ArticleActivity;
import za.co.solrovel.ofm.Media.ArticleWithPodcastsActivity;
import za.co.solrovel.ofm.R;

public class OFMFirebaseMessagingService extends OFMFirebaseInstanceIDService {
    private static final String TAG = "Firebase_MSG";

    public OFMFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a notification payload are ignored here. FCM delivers notification
        // messages to this method while the app is in the foreground, which is why the analytics
        // event uses that name.
        if (remoteMessage.getNotification() != null) {
            // Both data values are null when their keys are absent; a null article id is still
            // passed on and logged.
            String article_id = remoteMessage.getData().get("ARTICLE_ID");
            String has_podcast = remoteMessage.getData().get("HAS_PODCAST");

            sendNotification(remoteMessage.getNotification().getBody(), article_id, has_podcast);

            Bundle bundle = new Bundle();
            bundle.putString("fcm_article_id", article_id);
            bundle.putString("fcm_article_heading", remoteMessage.getNotification().getBody());
            AppController.getInstance().getFirebaseAnalytics().logEvent("notification_foreground_received", bundle);
        }
    }

    private void sendNotification(String messageBody, String articleId, String hasPodcast) {
        Intent intent;
        // A missing HAS_PODCAST key means the message is not about an article, so the tap opens
        // the main screen with no extras.
        if (hasPodcast == null) {
            intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings an existing instance of the target activity forward and closes
            // activities above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is shared by every branch, so each notification reuses the same
            // pending-intent slot; FLAG_UPDATE_CURRENT gives it the newest message's extras and
            // FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setColor(getColor(R.color.colorPrimary))
                            .setSmallIcon(R.drawable.ic_news)
                            .setContentTitle("MIMO MAGIC GAME")
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel that already exists with this id does not make a duplicate, so
            // recreating it on each message is harmless; on Android 8 and later a notification
            // needs a channel to be shown.
            String channelId = "fcm_ofm_channel";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "OFM",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // Id 0 is reused by every branch, so a second message replaces the first notification
            // rather than adding one.
            notificationManager.notify(0, new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.ic_news)
                    .setColor(getColor(R.color.colorPrimary))
                    .setContentTitle("MIMO MAGIC GAME")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .build());
        }
        else {
            // The comparison is exact and case-sensitive: "false" opens the plain article screen,
            // while "False", "true" or an empty string all fall through to the podcast screen.
            if (hasPodcast.equals("false")) {
                intent = new Intent(this, ArticleActivity.class);
                // The "tid" extra carries ARTICLE_ID for the article screen to load; it is null if
                // the message had HAS_PODCAST but no ARTICLE_ID.
                intent.putExtra("tid", articleId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setColor(getColor(R.color.colorPrimary))
                                .setSmallIcon(R.drawable.ic_news)
                                .setContentTitle("OFM")
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId = "fcm_ofm_channel";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "OFM",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);

                notificationManager.notify(0, new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_news)
                        .setColor(getColor(R.color.colorPrimary))
                        .setContentTitle("OFM")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .build());
            } else {

                // Reached for every HAS_PODCAST value other than "false", so the podcast screen is
                // the default for article messages.
                intent = new Intent(this, ArticleWithPodcastsActivity.class);
                intent.putExtra("tid", articleId);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setColor(getColor(R.color.colorPrimary))
                                .setSmallIcon(R.drawable.ic_news)
                                .setContentTitle("OFM")
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId = "fcm_ofm_channel";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "OFM",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);

                notificationManager.notify(0, new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_news)
                        .setColor(getColor(R.color.colorPrimary))
                        .setContentTitle("OFM")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .build());
            }
        }
    }

}
