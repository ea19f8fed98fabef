/*
 * Holds a date row's display text, such as "Present" or a start date, and its timeline position.
 */
package com.lanretra.application.interest.history;

public class InterestHistoryDate implements IInterestHistory{
    public String date;
    public IInterestHistory.Position position;

    public InterestHistoryDate(String date, IInterestHistory.Position position){
        this.date = date;
        this.position = position;
    }
}
