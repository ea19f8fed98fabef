/*
 * Carries one boolean for whether to show on the cover.
 */
package com.lanretra.application.events.add_card;

public class ShowOnCoverEvent {
	
	public boolean mIsShow;

	public ShowOnCoverEvent(boolean mIsShow) {
		this.mIsShow = mIsShow;
	}

}
