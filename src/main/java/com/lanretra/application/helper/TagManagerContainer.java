/*
 * Holds one Tag Manager container ID on its single constant. Both static open methods pass that ID
 * to TagManagerWrapper: one returns the Container, the other reports through a notifier.
 */
package com.lanretra.application.helper;

import android.content.Context;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.lanretra.framework.TagManagerWrapper;

public enum TagManagerContainer{
    ANDROID("GTM-XXXXXX");

    private String mId;

    TagManagerContainer(String id) {
        mId = id;
    }

    public static Container open(Context context) {
        return TagManagerWrapper.openContainer(context, ANDROID.toString());
    }

    public static void open(Context context, ContainerOpener.Notifier notifier) {
        TagManagerWrapper.openContainer(context, ANDROID.toString(), notifier);
    }

    /**
     * Returns the ID instead of the constant's name; both open methods depend on this.
     */
    public String toString() {
        return mId;
    }
}
