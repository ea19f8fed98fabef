/*
 * Base for fragment requests: it records the show type and supplies an empty argument Bundle that
 * subclasses extend or replace.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.events.common.IGetArgs;

public class ShowFragmentEvent implements IGetArgs {

    public enum Type {
        ADD,
        CLEAR_ALL,
        REPLACE
    }

    private Type mType;

    /**
     * Protected, so only subclasses and this package can create instances.
     */
    protected ShowFragmentEvent(Type type) {
        mType = type;
    }

    public Type getFragmentShowType() {
        return mType;
    }

    @Override
    public Bundle getArgs() {
        return new Bundle();
    }
}
