// Stand-in for the KakaoLink SDK's com.kakao.AppActionBuilder (not served by any registry).
package com.kakao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the action of an app button: for each platform, the parameters the app is started with.
 */
public class AppActionBuilder {

    public enum DEVICE_TYPE {
        PHONE, PAD
    }

    private final JSONArray mActions = new JSONArray();

    public AppActionBuilder setAndroidExecuteURLParam(String executeParam) throws KakaoLinkParseException {
        return addAction("android", null, executeParam);
    }

    public AppActionBuilder setIOSExecuteURLParam(String executeParam, DEVICE_TYPE deviceType)
            throws KakaoLinkParseException {
        return addAction("ios", deviceType, executeParam);
    }

    private AppActionBuilder addAction(String os, DEVICE_TYPE deviceType, String executeParam)
            throws KakaoLinkParseException {
        try {
            JSONObject action = new JSONObject().put("os", os).put("execparam", executeParam);
            if (deviceType != null) {
                action.put("devicetype", deviceType.name().toLowerCase());
            }
            mActions.put(action);
        } catch (JSONException e) {
            throw new KakaoLinkParseException(e.getMessage());
        }
        return this;
    }

    /**
     * The actions as a JSON array.
     */
    public String build() {
        return mActions.toString();
    }
}
