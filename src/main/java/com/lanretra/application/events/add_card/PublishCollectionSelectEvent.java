/*
 * Reports one collection together with a flag saying whether it is now selected; both fields are
 * public and can be changed.
 */
package com.lanretra.application.events.add_card;

import com.lanretra.application.json.CardJson;

public class PublishCollectionSelectEvent {
	
	public CardJson.SimpleCollection mCollection;
	public boolean mIsSelected;

	public PublishCollectionSelectEvent(CardJson.SimpleCollection mCollection, boolean mIsSelected) {
		this.mCollection = mCollection;
		this.mIsSelected = mIsSelected;
	}

}
