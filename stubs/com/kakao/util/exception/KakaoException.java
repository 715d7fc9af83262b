// Stand-in for Kakao's KakaoException (not served here): why a Kakao call
// failed, with its ErrorType.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorType {
        CANCELED_OPERATION
    }

    private final ErrorType errorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
