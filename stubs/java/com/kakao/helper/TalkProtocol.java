// Stand-in for the KakaoLink SDK's com.kakao.helper.TalkProtocol (not served by any registry).
package com.kakao.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Turns a built KakaoTalk link message into the intent that opens it in KakaoTalk.
 */
public final class TalkProtocol {
    private TalkProtocol() {
    }

    /**
     * Returns null when no installed app opens the message's kakaolink URI.
     */
    public static Intent createKakakoTalkLinkIntent(Context context, String linkMessage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage));
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return null;
        }
        return intent;
    }
}
