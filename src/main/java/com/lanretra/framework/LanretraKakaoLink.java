/*
 * Sends KakaoTalk link messages. sendMessage fires an intent for plain text. Builder assembles a
 * richer message by chaining text, image, web link and app button parts onto a message builder
 * taken from the activity's KakaoLink, and build returns the finished message string. Each step
 * can throw KakaoLinkParseException.
 */
package com.lanretra.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kakao.AppActionBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoLinkParseException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.kakao.helper.TalkProtocol;

public class LanretraKakaoLink {
    /**
     * Returns false without starting anything when TalkProtocol gives no intent; otherwise it
     * starts the intent from the given context and returns true.
     */
    public static boolean sendMessage(Context context, String messageText) throws KakaoLinkParseException {
        Intent intent = TalkProtocol.createKakakoTalkLinkIntent(context, messageText);

        if (intent != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static class Builder {

        private KakaoLink mKakaoLink;
        private KakaoTalkLinkMessageBuilder mBuilder;

        public Builder(Activity activity) throws KakaoLinkParseException {
            mKakaoLink = KakaoLink.getKakaoLink(activity);
            mBuilder = mKakaoLink.createKakaoTalkLinkMessageBuilder();
        }

        public Builder addAppButton(String appButtonText, String executeParam) throws KakaoLinkParseException {
            // The same execute parameter is used for both the Android and iOS phone launch
            // actions, so one button opens the app on either platform.
            String appJson = new AppActionBuilder()
                    .setAndroidExecuteURLParam(executeParam)
                    .setIOSExecuteURLParam(executeParam, AppActionBuilder.DEVICE_TYPE.PHONE)
                    .build();
            mBuilder.addAppButton(appButtonText, appJson);
            return this;
        }

        public Builder addImage(String imageURL, int width, int height) throws KakaoLinkParseException {
            mBuilder.addImage(imageURL, width, height);
            return this;
        }

        public Builder addText(String messageText) throws KakaoLinkParseException {
            mBuilder.addText(messageText);
            return this;
        }

        public Builder addWebLink(String linkText, String url) throws KakaoLinkParseException {
            mBuilder.addWebLink(linkText, url);
            return this;
        }

        public String build() throws KakaoLinkParseException {
            return mBuilder.build();
        }
    }
}
