/*
 * Asks for a fragment to be added with a starting language code and a view name.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowPublishLanguageEvent extends ShowFragmentEvent {
    public String initLanguageCode;
    public String viewName;

    public ShowPublishLanguageEvent(String viewName, String initLanguageCode) {
        super(Type.ADD);
        this.viewName = viewName;
        this.initLanguageCode = initLanguageCode;
    }

    @Override
    public Bundle getArgs(){
        // Keeps the base Bundle's entries and adds these two keys to them.
        Bundle args = super.getArgs();
        args.putString("language_code", this.initLanguageCode);
        args.putString("view_name", this.viewName);
        return args;
    }
}
