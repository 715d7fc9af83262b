// Stand-in for Kakao's KakaoAdapter (not served here): the base of the app's
// KakaoSDKAdapter, handed to KakaoSDK.init. The app overrides nothing.
package com.kakao.auth;

public abstract class KakaoAdapter {
}
