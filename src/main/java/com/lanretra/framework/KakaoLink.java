package com.lanretra.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sends a link message to KakaoTalk through its kakaolink:// URL, for KakaoTalk versions that
 * take links this way. LanretraKakaoLink covers the newer message builder.
 */
public class KakaoLink {

    private static final String KAKAO_LINK_URL = "kakaolink://sendurl";
    private static final String API_VERSION = "2.0";

    private final Context mContext;

    private KakaoLink(Context context) {
        mContext = context;
    }

    public static KakaoLink getLink(Context context) {
        return new KakaoLink(context);
    }

    private static Intent createIntent(String url) {
        return new Intent(Intent.ACTION_SEND, Uri.parse(url));
    }

    /**
     * True when an installed app takes kakaolink:// links.
     */
    public boolean isAvailableIntent() {
        return !mContext.getPackageManager()
                .queryIntentActivities(createIntent(KAKAO_LINK_URL), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Opens KakaoTalk with the message and link; with metaInfoArray (one map per platform, keys
     * os, devicetype, installurl, executeurl) the link opens the app instead of the page. Throws
     * IllegalArgumentException when a value is missing or the encoding is unknown.
     */
    public void openKakaoAppLink(Context context, String url, String message, String appId, String appVer,
            String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(message) || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(appVer) || TextUtils.isEmpty(appName) || TextUtils.isEmpty(encoding)) {
            throw new IllegalArgumentException("Every KakaoLink value is required");
        }

        try {
            StringBuilder link = new StringBuilder(KAKAO_LINK_URL)
                    .append("?msg=").append(URLEncoder.encode(message, encoding))
                    .append("&url=").append(URLEncoder.encode(url, encoding))
                    .append("&appid=").append(URLEncoder.encode(appId, encoding))
                    .append("&appver=").append(URLEncoder.encode(appVer, encoding))
                    .append("&appname=").append(URLEncoder.encode(appName, encoding))
                    .append("&apiver=").append(API_VERSION)
                    .append("&type=").append(metaInfoArray == null ? "link" : "app");
            if (metaInfoArray != null) {
                JSONArray infos = new JSONArray();
                for (Map<String, String> info : metaInfoArray) {
                    infos.put(new JSONObject(info));
                }
                JSONObject metaInfo = new JSONObject();
                metaInfo.put("metainfo", infos);
                link.append("&metainfo=").append(URLEncoder.encode(metaInfo.toString(), encoding));
            }
            context.startActivity(createIntent(link.toString()));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
