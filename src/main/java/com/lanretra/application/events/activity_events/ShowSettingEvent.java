/*
 * Fragment request with no arguments of its own; the caller chooses its Type.
 */
package com.lanretra.application.events.activity_events;

public class ShowSettingEvent extends ShowFragmentEvent {

	public ShowSettingEvent(Type type) {
		super(type);
	}

}
