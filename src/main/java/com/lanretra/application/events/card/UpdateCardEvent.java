/*
 * Names one card by id; the constructor always overwrites the default 0.
 */
package com.lanretra.application.events.card;

public class UpdateCardEvent {

	public int cardId = 0;
	
	public UpdateCardEvent(int cardId){
		this.cardId = cardId;
	}
}
