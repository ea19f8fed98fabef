package com.lanretra.application.add_card.animation;

/**
 * The view properties a StateAnimator moves. transX and transY take positions in the parent
 * (left and top), scaleX and scaleY take scale factors and fade takes an alpha from 0 to 1.
 */
public enum AnimationType {
    /**
     * transX and transY are pixel positions in the parent, like getLeft and getTop.
     */
    transX, transY, scaleX, scaleY, fade
}
