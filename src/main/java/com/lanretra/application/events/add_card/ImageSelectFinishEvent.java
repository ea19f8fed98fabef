/*
 * Carries a list of selected Resource objects; the constructor stores the same list reference it
 * is given.
 */
package com.lanretra.application.events.add_card;

import com.lanretra.application.data.Resource;

import java.util.ArrayList;

public class ImageSelectFinishEvent {

	public ArrayList<Resource> selectedImagePaths;

	public ImageSelectFinishEvent(ArrayList<Resource> selectedImagePaths) {
		this.selectedImagePaths = selectedImagePaths;
	}

}
