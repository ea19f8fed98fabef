package com.lanretra.application.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates and binds one kind of adapter row, so an adapter can mix row kinds by choosing a
 * binder per view type.
 */
public abstract class AbsAdapterItem<T> {

    private final LayoutInflater mInflater;
    private final int mLayoutId;

    public AbsAdapterItem(Context context, int layoutId) {
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
    }

    /**
     * Not attached here: the parent's layout params apply, and the adapter view adds the row
     * itself.
     */
    public View newView(ViewGroup parent) {
        return mInflater.inflate(mLayoutId, parent, false);
    }

    /**
     * Gets both new and recycled views, so it must set every field it uses.
     */
    public abstract void bindView(View convertView, T data);
}
