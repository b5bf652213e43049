/*
 * Tests that feed push messages and a new token straight into the app's messaging service, found
 * the way Google Play services finds it, by resolving the MESSAGING_EVENT intent within the app's
 * own package. push() builds a message bundle, delivers it, checks the text of the notification
 * posted and returns the intent stored in its tap action. Each test then checks that intent's
 * target screen and its "tid" extra, or follows it to the article.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import za.co.solrovel.ofm.Media.ArticleActivity;
import za.co.solrovel.ofm.Media.ArticleWithPodcastsActivity;

@RunWith(StationTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The one service that gets the app's messages and tokens, as Google Play services finds it. */
    private FirebaseMessagingService registeredService() throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        // The service class is loaded by the name the manifest declares and must be a Service, so
        // a wrong declaration fails here.
        Class<? extends Service> type = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
        return (FirebaseMessagingService) Host.service(type, null).get();
    }

    /** Delivers a push with a notification and these data fields; gives back where its tap goes. */
    private Intent push(String articleId, String hasPodcast) throws ClassNotFoundException {
        // The title and body keys give the notification its text, checked after delivery.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "OFM");
        message.putString("gcm.n.body", "Water supply restored");
        // A null field is left out of the message entirely, which models a push that names no
        // article or says nothing about podcasts.
        if (articleId != null) {
            message.putString("ARTICLE_ID", articleId);
        }
        if (hasPodcast != null) {
            message.putString("HAS_PODCAST", hasPodcast);
        }
        registeredService().onMessageReceived(new RemoteMessage(message));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes in a test post under id 0, so the second replaces the first and its tap must
        // carry the later article id.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Water supply restored", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap action is a PendingIntent; its shadow gives back the Intent it was built from.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensTheArticleItNames() throws Exception {
        push("5011", "false");
        Intent tap = push("5012", "false");
        assertEquals(ArticleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5012", tap.getStringExtra("tid"));

        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, tap).setup().get();
        TextView heading = article.findViewById(R.id.lblHeading);
        // The heading starts with "Top News: " once the article named by tid has loaded from the
        // server.
        Host.until("the article", () -> heading.getText().toString().startsWith("Top News: "));
    }

    @Test
    public void pushWithPodcastsOpensThePodcastScreenAndOneWithoutOpensTheApp() throws Exception {
        Intent tap = push("5118", "true");
        assertEquals(ArticleWithPodcastsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5118", tap.getStringExtra("tid"));

        // With no article id the tap falls back to MainActivity and carries no tid.
        tap = push(null, null);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getStringExtra("tid"));
    }

    @Test
    public void newTokenSubscribesToTheTopic() throws Exception {
        Host.installProviders();
        registeredService().onNewToken("token-1");
        // The subscription shows up as a queued operation in the Firebase instance-ID preferences
        // naming the app's package as its topic.
        Host.until("the topic subscription", () -> app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains("S!za.co.solrovel.ofm"));
    }
}
