/*
 * Keeps the FCM push token under "fcmToken" in the private "fcm" preferences file. instance()
 * builds a new wrapper on every call, so all state lives in the preferences.
 */
package norvaro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * FCM 토큰 저장
 */
public class TokenPreferenceUtil {
    private SharedPreferences pref;

    private TokenPreferenceUtil(Context context) {
        pref = context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
    }

    public static TokenPreferenceUtil instance(Context context) {
        return new TokenPreferenceUtil(context);
    }

    public String getFcmToken() {
        // Returns an empty string when no token has been saved, or after deleteFcmToken.
        return pref.getString("fcmToken", "");
    }

    public void putFcmToken(String token) {
        // apply writes to disk asynchronously, but reads in this process see the new value at
        // once.
        pref.edit().putString("fcmToken", token).apply();
    }

    public void deleteFcmToken() {
        pref.edit().remove("fcmToken").apply();
    }
}
