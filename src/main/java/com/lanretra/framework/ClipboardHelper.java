/*
 * Copies a string to the system clipboard and reads plain text back from it. From Honeycomb on it
 * uses the ClipData-based android.content.ClipboardManager, and before that the older
 * android.text.ClipboardManager. The two methods share no state, and each looks up the clipboard
 * service from the given Context on every call.
 */
package com.lanretra.framework;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class ClipboardHelper {
    private static final String LABEL = "lanretra_clip_label";

    @SuppressWarnings("deprecation")
    public static void clipData(Context context, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(LABEL, url);
            ClipData.Item item = clip.getItemAt(0);
            ClipDescription desc = clip.getDescription();
            // The clip is rebuilt from the description and first item of the clip made above, so
            // it holds that single text item with LABEL as its label.
            clipboard.setPrimaryClip(new ClipData(desc, item));

        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);
        }
    }

    @SuppressWarnings("deprecation")
    public static String getClipData(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            try {
                // Any null along this chain, such as no primary clip or an item with no text,
                // raises NullPointerException, which is returned as null.
                return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // On the pre-Honeycomb branch there is no such catch, so a clipboard with no text is
            // checked for here and turned into null.
            CharSequence text = clipboard.getText();
            return text == null ? null : text.toString();
        }
    }
}
