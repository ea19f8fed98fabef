/*
 * Event carrying the pager position of a tapped interest header card, posted by the pager adapter.
 */
package com.lanretra.application.home.interest;

public class HomeInterestHeaderClickEvent {
    private int mPosition;

    public HomeInterestHeaderClickEvent(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }
}
