/*
 * Carries the whole list of selected interests rather than a single change, stored as the same
 * list reference it is given.
 */
package com.lanretra.application.events.add_card;

import com.lanretra.application.json.CardJson;

import java.util.List;

public class PublishInterestSelectEvent {
	public List<CardJson.SimpleInterest> selectedInterests;

	public PublishInterestSelectEvent(List<CardJson.SimpleInterest> selectedInterests) {
		this.selectedInterests = selectedInterests;
	}
}
