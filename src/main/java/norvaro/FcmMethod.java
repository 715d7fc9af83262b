/*
 * Keeps the push token in step with the copy saved through TokenPreferenceUtil and reports whether
 * the saved copy had to be written. Both methods read preferences through fcmCon's application
 * context, so the constructor must have set it.
 */
package norvaro;

import android.content.Context;
import android.text.TextUtils;

public class FcmMethod {
    private Context fcmCon = null;
    public String fcmToken;

    public FcmMethod(Context context) {
        if( null == fcmCon ) {
            fcmCon = context;
        }
    }

    /**
     * Returns true after saving when the store was empty or held a different token. Returns false
     * when the saved token already equals the given one.
     */
    public boolean checkFcmToken(String token) {
        String savedToken = TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).getFcmToken();
        fcmToken = token;

        if (TextUtils.isEmpty(savedToken)) {
            TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).putFcmToken(fcmToken);
            return true;
        } else if (!savedToken.equals(fcmToken)) {
            TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).deleteFcmToken();
            TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).putFcmToken(fcmToken);
            return true;
        }
        return false;
    }

    public String getFcmToken(){
        return TokenPreferenceUtil.instance(fcmCon.getApplicationContext()).getFcmToken();
    }

}
