/*
 * Fragment request with no arguments that always uses Type.ADD.
 */
package com.lanretra.application.events.activity_events;

public class ShowSettingLanguageEvent extends ShowFragmentEvent {

	public ShowSettingLanguageEvent() {
		super(Type.ADD);
	}
}
