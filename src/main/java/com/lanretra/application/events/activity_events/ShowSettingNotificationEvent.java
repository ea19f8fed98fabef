/*
 * Fragment request with no arguments that always uses Type.ADD.
 */
package com.lanretra.application.events.activity_events;

public class ShowSettingNotificationEvent extends ShowFragmentEvent {

	public ShowSettingNotificationEvent() {
		super(Type.ADD);
	}
}
