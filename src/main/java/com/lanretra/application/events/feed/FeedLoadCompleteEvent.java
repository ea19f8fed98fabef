/*
 * Records the object that sent it as a final, untyped reference.
 */
package com.lanretra.application.events.feed;

public class FeedLoadCompleteEvent {

	public final Object sender;
	
	public FeedLoadCompleteEvent(Object sender) {
		this.sender = sender;
	}

}
