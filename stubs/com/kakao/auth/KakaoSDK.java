// Stand-in for Kakao's KakaoSDK (not served here): init keeps the app's adapter.
package com.kakao.auth;

public final class KakaoSDK {

    private static KakaoAdapter adapter;

    private KakaoSDK() {
    }

    public static synchronized void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }
}
