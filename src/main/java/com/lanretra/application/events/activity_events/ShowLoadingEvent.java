/*
 * Holds a loading message and exposes it through getArgs under message; it is not a fragment
 * request subclass.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.events.common.IGetArgs;

public class ShowLoadingEvent implements IGetArgs {

    public String message = "";

    public ShowLoadingEvent(String message) {
        this.message = message;
    }

    @Override
    public Bundle getArgs() {
        Bundle args = new Bundle();
        args.putString("message", message);
        return args;
    }
}
