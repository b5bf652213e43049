/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, which no registry here
 * serves), with only what the car media browser calls. A document is read from Firestore's REST
 * address, https://firestore.googleapis.com/v1/projects/<project>/databases/(default)/documents/
 * <collection>/<document>, which the run points at the station stand-in; a snapshot listener
 * polls it and is told when the document changes.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseFirestore {

    static final long POLL_MILLIS = 5000;

    private final String base;

    private FirebaseFirestore(String projectId) {
        base = "https://firestore.googleapis.com/v1/projects/" + projectId + "/databases/(default)/documents/";
    }

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore(FirebaseApp.getInstance().getOptions().getProjectId());
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(base + path + "/");
    }

    public static class CollectionReference {
        private final String url;

        CollectionReference(String url) {
            this.url = url;
        }

        public DocumentReference document(String id) {
            return new DocumentReference(url + id);
        }
    }

    public interface EventListener<T> {
        void onEvent(T value, FirebaseFirestoreException error);
    }

    public static class FirebaseFirestoreException extends Exception {
        FirebaseFirestoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class DocumentReference {
        private final String url;

        DocumentReference(String url) {
            this.url = url;
        }

        public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            final ListenerRegistration registration = new ListenerRegistration();
            Thread poller = new Thread(new Runnable() {
                @Override
                public void run() {
                    String last = null;
                    while (!registration.removed) {
                        String body;
                        FirebaseFirestoreException error = null;
                        try {
                            body = fetch();
                        } catch (IOException e) {
                            body = "error";
                            error = new FirebaseFirestoreException(e.getMessage(), e);
                        }
                        if (!body.equals(last)) {
                            last = body;
                            final DocumentSnapshot snapshot = error == null ? new DocumentSnapshot(parse(body)) : null;
                            final FirebaseFirestoreException failure = error;
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!registration.removed) {
                                        listener.onEvent(snapshot, failure);
                                    }
                                }
                            });
                        }
                        try {
                            Thread.sleep(POLL_MILLIS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "firestore-listener");
            poller.setDaemon(true);
            registration.thread = poller;
            poller.start();
            return registration;
        }

        /** The document's JSON, or "" when it does not exist. */
        private String fetch() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return "";
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /** Firestore's REST form {"fields": {"name": {"stringValue": "..."}}} to a plain map. */
        private static Map<String, Object> parse(String body) {
            if (body.isEmpty()) {
                return null;
            }
            try {
                Map<String, Object> data = new HashMap<>();
                JSONObject fields = new JSONObject(body).optJSONObject("fields");
                if (fields != null) {
                    for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject value = fields.getJSONObject(key);
                        String type = value.keys().next();
                        data.put(key, value.isNull(type) ? null : value.get(type));
                    }
                }
                return data;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
