/*
 * Names one collection by id; the constructor always overwrites the default 0.
 */
package com.lanretra.application.events.collection;

public class UpdateCollectionEvent {
	public int collectionId = 0;
	
	public UpdateCollectionEvent(int collectionId){
		this.collectionId = collectionId;
	}

}
