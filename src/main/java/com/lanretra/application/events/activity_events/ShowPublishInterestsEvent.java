/*
 * Asks for a fragment to be added to pick interests, and passes the current selection as JSON
 * together with a language code and a view name.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.google.gson.Gson;
import com.lanretra.application.json.CardJson;

import java.util.List;

public class ShowPublishInterestsEvent extends ShowFragmentEvent {
    public List<CardJson.SimpleInterest> selectedInterests;
    public String languageCode;
    public String viewName;

    public ShowPublishInterestsEvent(String viewName, List<CardJson.SimpleInterest> selectedInterests, String languageCode) {
        super(Type.ADD);
        this.viewName = viewName;
        this.selectedInterests = selectedInterests;
        this.languageCode = languageCode;
    }

    @Override
    public Bundle getArgs(){
        // Builds on the base Bundle, so its entries are kept and these keys are added.
        Bundle args = super.getArgs();

        // An empty list is stored as "" rather than "[]", so the reader must treat an empty string
        // as no interests; a null list throws here.
        if (this.selectedInterests.size() > 0) {
            Gson gson = new Gson();
            args.putString("interests", gson.toJson(selectedInterests));
        } else {
            args.putString("interests", "");
        }
        args.putString("language_code", this.languageCode);
        args.putString("view_name", this.viewName);
        return args;
    }
}
