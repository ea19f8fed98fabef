/*
 * Holds one Bundle with a view name, an id and a title; hasReady is true once any init has run,
 * and each init replaces the previous bundle.
 */
package com.lanretra.application.common;

import android.os.Bundle;

// GA 에 보낼 값들을 저장하는 클래스
public class PendingGA {
    private Bundle mGABundle = null;

    public Bundle getGABundle() {
        return mGABundle;
    }

    public boolean hasReady() {
        return mGABundle != null;
    }

    public void init(int id, String title) {
        init(null, id, title);
    }

    public void init(String title) {
        // The title-only form uses id -1 and a null view name.
        init(-1, title);
    }

    public void init(String viewName, int id, String title) {
        mGABundle = new Bundle();
        mGABundle.putString("ga_view_name", viewName);
        mGABundle.putInt("ga_id", id);
        mGABundle.putString("ga_title", title);
    }
}
