/*
 * Abstract base that holds a card id and a comment id; subclasses pass both to the constructor.
 */
package com.lanretra.application.events.card;

public abstract class CommentEvent {

	public int cardId = 0;
	@SuppressWarnings("unused")
	private int commentId = 0;
	
	public CommentEvent(int cardId, int commentId) {
		this.cardId = cardId;
		this.commentId = commentId;
	}


}
