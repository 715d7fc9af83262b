// Stand-in for Naver's OAuthLoginHandler (not served here): a main-thread
// Handler told by OAuthLogin.startOauthLoginActivity whether sign-in worked.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {

    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
