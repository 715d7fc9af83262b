// Stand-in for Kakao's AuthType (not served here): how a Kakao session is opened.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK
}
