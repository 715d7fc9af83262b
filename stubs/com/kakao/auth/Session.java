// Stand-in for Kakao's Session (not served here): the Kakao sign-in session.
// There is no Kakao app here: open() succeeds only when a test has signed an
// account in with signInForTest, and fails as a cancelled sign-in otherwise.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final Session CURRENT = new Session();
    private static String signedInRefreshToken;

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();

    private Session() {
    }

    public static Session getCurrentSession() {
        return CURRENT;
    }

    /** Test only: signs a Kakao account in (null signs it out). */
    public static synchronized void signInForTest(String refreshToken) {
        signedInRefreshToken = refreshToken;
    }

    // No sign-in activity is ever started, so no result is ours.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * This runs the callbacks at once on the calling thread, while Kakao's Session starts its
     * sign-in flow and answers later.
     */
    public void open(AuthType authType, Activity activity) {
        List<ISessionCallback> toCall;
        synchronized (this) {
            toCall = new ArrayList<ISessionCallback>(callbacks);
        }
        boolean signedIn = getRefreshToken() != null;
        for (ISessionCallback callback : toCall) {
            if (signedIn) {
                callback.onSessionOpened();
            } else {
                callback.onSessionOpenFailed(new KakaoException(
                        KakaoException.ErrorType.CANCELED_OPERATION, "no Kakao account signed in"));
            }
        }
    }

    public String getRefreshToken() {
        synchronized (Session.class) {
            return signedInRefreshToken;
        }
    }
}
