/* Stand-in for Cloud Firestore's ListenerRegistration: see FirebaseFirestore. */
package com.google.firebase.firestore;

public class ListenerRegistration {

    volatile boolean removed;
    Thread thread;

    public void remove() {
        removed = true;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
