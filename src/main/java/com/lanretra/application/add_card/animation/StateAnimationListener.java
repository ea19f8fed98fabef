package com.lanretra.application.add_card.animation;

/**
 * Told around each switch between the two states; animateIn is the state being entered.
 */
public interface StateAnimationListener {
    public void preAnimate(boolean animateIn);

    /**
     * A switch cut short by the next start() never gets a postAnimate.
     */
    public void postAnimate(boolean animateIn);
}
