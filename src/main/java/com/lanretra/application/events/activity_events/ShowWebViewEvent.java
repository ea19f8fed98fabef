/*
 * Asks for a web page to be added as a fragment, passing its URL and an optional view name.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.events.common.IGetArgs;

public class ShowWebViewEvent extends ShowFragmentEvent implements IGetArgs {
    public final String url;
    public String viewName;

    /**
     * This form leaves viewName null, and getArgs still writes that null under view_name.
     */
    public ShowWebViewEvent(String url) {
        super(Type.ADD);
        this.url = url;
    }

    public ShowWebViewEvent(String url, String viewName) {
        this(url);
        this.viewName = viewName;
    }

    @Override
    public Bundle getArgs() {
        Bundle args = new Bundle();
        args.putString("url", this.url);
        args.putString("view_name", this.viewName);
        return args;
    }

}
