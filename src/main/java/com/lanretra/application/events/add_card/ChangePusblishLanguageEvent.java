/*
 * Holds one Language value, set by the sender in a public field.
 */
package com.lanretra.application.events.add_card;

import com.lanretra.application.data.Language;

public class ChangePusblishLanguageEvent {
	
	public Language mLanguage;

	public ChangePusblishLanguageEvent(Language mLanguage) {
		this.mLanguage = mLanguage;
	}

}
