// Stand-in for Firebase's RemoteMessage (not served here): a push message,
// of which the app reads only the data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        // Built here from a plain map, while Firebase's RemoteMessage is built from a Bundle.
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
