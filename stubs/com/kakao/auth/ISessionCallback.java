// Stand-in for Kakao's ISessionCallback (not served here): told whether
// Session.open signed in.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
