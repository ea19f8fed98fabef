// Stand-in for Google Tag Manager v3's com.google.tagmanager.Container (not served by any registry).
package com.google.tagmanager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Configuration values by key, read from the default container the app bundles as the asset
 * tagmanager/<container id>, a JSON object. No server serves newer values here. A key the
 * container lacks answers an empty string or false.
 */
public class Container {
    private final Context mContext;
    private final String mContainerId;
    private JSONObject mValues = new JSONObject();

    Container(Context context, String containerId) {
        mContext = context;
        mContainerId = containerId;
        refresh();
    }

    public String getString(String key) {
        return mValues.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return mValues.optBoolean(key, false);
    }

    /**
     * Reads the bundled values again; without the asset, or with one that is not a JSON object,
     * the container holds no values.
     */
    public void refresh() {
        // Rereads synchronously; the real refresh asks the server for newer values in the
        // background.
        try {
            InputStream in = mContext.getAssets().open("tagmanager/" + mContainerId);
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                mValues = new JSONObject(scanner.hasNext() ? scanner.next() : "");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            mValues = new JSONObject();
        } catch (JSONException e) {
            mValues = new JSONObject();
        }
    }
}
