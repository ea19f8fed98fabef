/*
 * Fragment request with show type ADD, carrying optional shared text and attachments that getArgs
 * stores under the standard Intent extra names.
 */
package com.lanretra.application.events.activity_events;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class ShowAddCardEvent extends ShowFragmentEvent {

    private String mText;
    private ArrayList<Parcelable> mParcelables;

    public ShowAddCardEvent() {
        super(Type.ADD);
    }

    public ShowAddCardEvent(String text) {
        super(Type.ADD);
        mText = text;
    }

    public ShowAddCardEvent(Parcelable parcelable) {
        super(Type.ADD);
        // A single parcelable is wrapped in a new one-element list, so getArgs handles every
        // constructor form the same way.
        mParcelables = new ArrayList<>();
        mParcelables.add(parcelable);
    }

    public ShowAddCardEvent(ArrayList<Parcelable> parcelables) {
        super(Type.ADD);
        mParcelables = parcelables;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        // Unset fields go in as null; the no-argument form yields both keys mapped to null.
        b.putString(Intent.EXTRA_TEXT, mText);
        b.putParcelableArrayList(Intent.EXTRA_STREAM, mParcelables);

        return b;
    }
}
