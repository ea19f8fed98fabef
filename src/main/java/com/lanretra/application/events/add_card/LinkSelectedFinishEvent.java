/*
 * Pairs a list of Resource objects with a SiteInfoJson; both fields are final, so the references
 * stay fixed, but the list contents can still change.
 */
package com.lanretra.application.events.add_card;

import com.lanretra.application.data.Resource;
import com.lanretra.application.json.SiteInfoJson;

import java.util.ArrayList;

public class LinkSelectedFinishEvent {
    public final ArrayList<Resource> resources;
    public final SiteInfoJson siteInfo;

    public LinkSelectedFinishEvent(ArrayList<Resource> resources, SiteInfoJson siteInfo) {
        this.resources = resources;
        this.siteInfo = siteInfo;
    }
}
