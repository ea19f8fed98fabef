// Stand-in for the KakaoLink SDK's com.kakao.KakaoLink (not served by any registry).
package com.kakao;

import android.content.Context;

/**
 * Entry to KakaoTalk link messages sent in the name of this app.
 */
public class KakaoLink {
    private final String mAppId;

    private KakaoLink(String appId) {
        mAppId = appId;
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoLinkParseException {
        // Uses the package name as the app id and never throws, unlike the KakaoLink SDK, which
        // reads the app key from the manifest.
        return new KakaoLink(context.getPackageName());
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder(mAppId);
    }
}
