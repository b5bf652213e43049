/*
 * Receives FCM token refreshes, passes each new token to sendRegistrationToServer and subscribes
 * the device to one fixed topic.
 */
package za.co.solrovel.ofm.FCM;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class OFMFirebaseInstanceIDService extends FirebaseMessagingService {
    private static final String TAG = "OFMFirebaseIIDService";

    public OFMFirebaseInstanceIDService() {
        super();
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);

        // Subscribing again on every new token keeps the device on the topic after its token
        // changes.
        FirebaseMessaging.getInstance().subscribeToTopic("za.co.solrovel.ofm");
    }

    private void sendRegistrationToServer(String token) {
        
    }
}
