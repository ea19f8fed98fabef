/*
 * Builds share text and sends it to other apps. There are two text builders, one full and one
 * shortened to about 100 characters. Plain-text sharing goes through ACTION_SEND:
 * getResolveInfoList finds the target activities, makeShareIntentFromResolveInfo aims an intent at
 * one of them, and the Facebook and Twitter handlers fill in the text and start it. Kakao sharing
 * has two paths: a newer builder-based message with optional image, text and app button, and an
 * older link path that can carry per-OS install and execute metadata.
 */
package com.lanretra.application.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.kakao.KakaoLinkParseException;
import com.lanretra.android.R;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.KakaoLink;
import com.lanretra.framework.LanretraKakaoLink;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ShareHelper {

    /**
     * Title and content are trimmed; the blank-line separator appears only when both are
     * non-empty, and line breaks in the content become single spaces, e.g. ("A", "x\n\ny") gives
     * "A\n\nx y".
     */
    public static String buildContentText(String title, String content) {
        StringBuilder sb = new StringBuilder();
        if ( ! TextUtils.isEmpty(title) ) {
            sb.append(title.trim());
        };
        if ( ( ! TextUtils.isEmpty(title) ) && ( ! TextUtils.isEmpty(content) ) ) {
            sb.append("\n\n");
        }
        if ( ! TextUtils.isEmpty(content) ) {
            // "\n\r" pairs are replaced first, then runs of "\n" and runs of "\r", so each run of
            // breaks turns into one space.
            String contentText = content.replaceAll("(\n\r)+", " ")
                    .replaceAll("\n+", " ").replaceAll("\r+", " ");
            sb.append(contentText.trim());
        }
        return sb.toString();
    }

    public static String buildSummarizedContentText(String title, String content) {
        int minContentLength = 100;
        StringBuilder sb = new StringBuilder();
        if ( ! TextUtils.isEmpty(title) ) {
            sb.append(title.trim());
        };

        if ( ( ! TextUtils.isEmpty(title) ) && ( ! TextUtils.isEmpty(content) ) ) {
            sb.append("\n\n");
        }
        if ( ! TextUtils.isEmpty(content) ) {
            // The 100-character test uses the raw content length. A 105-character text whose line
            // breaks collapse to 95 characters is kept whole, yet it still gets "..." appended.
            if ( content.length() > minContentLength ) {
                String contentText = content.replaceAll("(\n\r)+", " ")
                        .replaceAll("\n+", " ").replaceAll("\r+", " ");
                // A 150-character single-line content keeps its first 100 characters, trimmed, and
                // then gets "...".
                contentText = contentText.substring(0, Math.min(minContentLength, contentText.length())).trim();
                sb.append(contentText);
                // Checks the whole builder, which now ends with the cut content, so text that
                // already ends in ".." is not given extra dots.
                if ( ! sb.toString().endsWith("..") ) {
                    sb.append("...");
                }
            } else {
                String contentText = content.replaceAll("(\n\r)+", " ")
                        .replaceAll("\n+", " ").replaceAll("\r+", " ");
                sb.append(contentText.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Lists every activity that accepts an ACTION_SEND intent of type text/plain; each entry can
     * be passed to makeShareIntentFromResolveInfo.
     */
    public static List<ResolveInfo> getResolveInfoList(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list;
    }

    /**
     * Puts the text into EXTRA_TEXT and starts the given intent; it returns true whenever
     * startActivity does not throw.
     */
    public static boolean handleFacebookShare(Context context, Intent intent, String shareText)
    {
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        context.startActivity(intent);
        return true;
    }

    public static boolean handleKakaoShare(Activity currentActivity, String shareUrl, int width, int imageHeight, String shareText, String lanretraUrl, String title) {
        try {
            LanretraKakaoLink.Builder builder = new LanretraKakaoLink.Builder(currentActivity);
            // An image is added only when a URL is given and both sizes are positive; otherwise
            // the message has only text and an optional button.
            if ( ! TextUtils.isEmpty(shareUrl) && ( width > 0 ) && ( imageHeight > 0 ) ) {
                CloudinaryUrl cloudinaryUrl = new CloudinaryUrl(shareUrl);
                if (cloudinaryUrl.isCloudinaryUrl()) {
                    // Caps the height at 1.6 × width, e.g. width 500 gives a cap of 800, so a
                    // requested height of 1000 becomes 800. A Cloudinary URL is then rebuilt to
                    // that size, filled and anchored north; any other URL is used as given.
                    int minImageHeight = (int)(width / 0.625f);
                    imageHeight = Math.min(imageHeight, minImageHeight);
                    shareUrl = cloudinaryUrl
                            .getOriginalImageUrl()
                            .buildUpon()
                            .lfill()
                            .width(width)
                            .height(imageHeight)
                            .north()
                            .build()
                            .toString();
                }
                builder.addImage(shareUrl, width, imageHeight);
            }

            String shareExtendedText = shareText;
            if ( ! TextUtils.isEmpty(title) ) {
                // A non-empty title goes on its own line above the share text.
                shareExtendedText = title + "\n" + shareExtendedText;
            }
            builder.addText(shareExtendedText);

            if ( ! TextUtils.isEmpty(lanretraUrl) ) {
                String extraParams = "lanretra_url=" + lanretraUrl;
                // The button's extra parameters carry the app URL as "lanretra_url=<url>".
                builder.addAppButton(currentActivity.getString(R.string.open_in_app), extraParams);
            }

            boolean result = LanretraKakaoLink.sendMessage(currentActivity, builder.build());
            return result;
        } catch (KakaoLinkParseException e) {
            // A parse failure while building or sending makes the method return false instead of
            // throwing.
            return false;
        }
    }

    public static boolean handleKakaoShareOld(Context context, String shareUri, String shareText, String descriptionText)
    {
        // Takes the old Kakao link path with no metainfo.
        return handleKakaoShareOld(context, shareUri, shareText, descriptionText, null);
    }

    private static boolean handleKakaoShareOld(Context context, String shareUri, String shareText, String descriptionText, ArrayList<Map<String, String>> metainfo)
    {
        String packageName = context.getPackageName();
        String versionName;
        try {
            // When the app's own package info cannot be read, "unknown" is sent as the version.
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
        }

        KakaoLink kakaoLink = KakaoLink.getLink(context);
        // Returns false at once when no Kakao link intent is available, before any link is opened.
        if ( ! kakaoLink.isAvailableIntent() ) {
            return false;
        }

        String executeText = descriptionText;

        boolean result;
        try {
            // Note the argument order: descriptionText goes in the second text slot and shareText
            // after the version, with UTF-8 as the encoding.
            kakaoLink.openKakaoAppLink(context, shareUri,
                    executeText,
                    packageName,
                    versionName,
                    shareText,
                    "UTF-8",
                    metainfo);
            result = true;
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is turned into false; a normal return gives true.
            result = false;
        }

        return result;
    }

    public static boolean handleKakaoShareOldWithReferrer(Context context, String shareUri, String shareText, String descriptionText, String referrer) {
        // The referrer becomes the Android "installurl" in the metainfo.
        ArrayList<Map<String, String>> metainfo = makeKakaoMetainfo(referrer);
        return handleKakaoShareOld(context, shareUri, shareText, descriptionText, metainfo);
    }

    public static boolean handleTwitterShare(Context context, Intent intent, String shareText)
    {
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        context.startActivity(intent);
        return true;
    }

    /**
     * Builds two entries, one for Android phones and one for iOS phones, which share the same
     * execute URL; the iOS install URL is fixed.
     */
    private static ArrayList<Map<String, String>> makeKakaoMetainfo(String referrer) {
        ArrayList<Map<String, String>> metainfo = new ArrayList<Map<String, String>>();
        {
            Map<String, String> info = new Hashtable<String, String>();
            info.put("os", "android");
            info.put("devicetype", "phone");
            info.put("installurl", referrer);
            info.put("executeurl", "sharesite://app");
            metainfo.add(info);
        }

        {
            Map<String, String> info = new Hashtable<String, String>();
            info.put("os", "ios");
            info.put("devicetype", "phone");
            info.put("installurl", "https://itunes.apple.com/kr/app/idYOUR_APP_ID");
            info.put("executeurl", "sharesite://app");
            metainfo.add(info);
        }

        return metainfo;
    }

    public static Intent makeShareIntentFromResolveInfo(ResolveInfo resolveInfo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Names the resolved activity's package and class explicitly, so the intent goes straight
        // to that app instead of showing a chooser.
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        intent.setType("text/plain");
        return intent;
    }
}
