package com.galritro.doznut;

import com.kakao.auth.KakaoAdapter;

// 카카오 SDK 초기화용 어댑터
class KakaoSDKAdapter extends KakaoAdapter {
}
