/*
 * Fragment request with no arguments that always uses Type.ADD.
 */
package com.lanretra.application.events.activity_events;

public class ShowSettingSocialEvent extends ShowFragmentEvent {

	public ShowSettingSocialEvent() {
		super(Type.ADD);
	}
}
