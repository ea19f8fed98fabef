/*
 * A CursorLoader built from just a context and content URI, with the selection set to null so the
 * query applies no selection clause.
 */
package com.lanretra.application.common;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public class LanretraCursorLoader extends CursorLoader {
    private static final String TAG = LanretraCursorLoader.class.getSimpleName();

    public LanretraCursorLoader(Context context, Uri uri) {
        super(context);
        setUri(uri);
        setSelection(null);
    }
}
