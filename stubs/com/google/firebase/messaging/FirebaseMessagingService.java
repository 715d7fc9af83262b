// Stand-in for Firebase's FirebaseMessagingService (not served here): a Service
// that receives push messages. A message is delivered by starting the service
// with an intent whose String extras are the message data; onMessageReceived
// then runs on a worker thread, as with Firebase, and the start is stopped after.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation") // Bundle.get: any extra's type, Strings kept
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Map<String, String> data = new HashMap<String, String>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new RemoteMessage(data));
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown(); // messages already queued still run
        super.onDestroy();
    }
}
