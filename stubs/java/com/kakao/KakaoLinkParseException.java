// Stand-in for the KakaoLink SDK's com.kakao.KakaoLinkParseException (not served by any registry).
package com.kakao;

/**
 * Thrown when a KakaoLink message part cannot be made from the values given.
 */
public class KakaoLinkParseException extends Exception {
    public KakaoLinkParseException(String message) {
        super(message);
    }
}
