// Stand-in for Naver's OAuthLogin (not served here): Naver sign-in. There is no
// Naver app or server here: sign-in succeeds only when a test has signed an
// account in with signInForTest, and fails otherwise.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {

    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private static String signedInAccessToken;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /** Test only: signs a Naver account in (null signs it out). */
    public static synchronized void signInForTest(String accessToken) {
        signedInAccessToken = accessToken;
    }

    // No Naver server here: the app's keys and the market link setting have nothing to go to.
    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void setMarketLinkWorking(boolean working) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        handler.run(getAccessToken(activity) != null);
    }

    public String getAccessToken(Context context) {
        synchronized (OAuthLogin.class) {
            return signedInAccessToken;
        }
    }
}
