// Stand-in for the KakaoLink SDK's com.kakao.KakaoTalkLinkMessageBuilder (not served by any registry).
package com.kakao;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a KakaoTalk link message from its parts, in the order they are added, into a kakaolink
 * URI: kakaolink://send?appid=<app>&objs=<the parts as a JSON array>.
 */
public class KakaoTalkLinkMessageBuilder {
    private final String mAppId;
    private final JSONArray mObjects = new JSONArray();

    KakaoTalkLinkMessageBuilder(String appId) {
        mAppId = appId;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoLinkParseException {
        return add("label", "text", requireValue("text", text));
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoLinkParseException {
        return add("image", "src", requireValue("image src", src), "width", width, "height", height);
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoLinkParseException {
        return add("link", "text", requireValue("link text", text), "url", requireValue("link url", url));
    }

    /**
     * appActionJson is what AppActionBuilder.build makes.
     */
    public KakaoTalkLinkMessageBuilder addAppButton(String text, String appActionJson) throws KakaoLinkParseException {
        try {
            return add("button", "text", requireValue("button text", text), "action", new JSONArray(appActionJson));
        } catch (JSONException e) {
            throw new KakaoLinkParseException("app action: " + e.getMessage());
        }
    }

    public String build() throws KakaoLinkParseException {
        if (mObjects.length() == 0) {
            throw new KakaoLinkParseException("empty message");
        }
        return new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("appid", mAppId)
                .appendQueryParameter("objs", mObjects.toString())
                .build().toString();
    }

    private static String requireValue(String name, String value) throws KakaoLinkParseException {
        if (TextUtils.isEmpty(value)) {
            throw new KakaoLinkParseException(name + " is empty");
        }
        return value;
    }

    private KakaoTalkLinkMessageBuilder add(String type, Object... keysAndValues) throws KakaoLinkParseException {
        try {
            JSONObject object = new JSONObject().put("objtype", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            mObjects.put(object);
        } catch (JSONException e) {
            throw new KakaoLinkParseException(e.getMessage());
        }
        return this;
    }
}
