/*
 * Wraps one moderator-history record with its timeline position and an optional row title, and
 * turns its six counts into text with grouping separators. Each getter formats its count on the
 * first call and keeps the string, so later binds of a recycled row reuse it.
 */
package com.lanretra.application.interest.history;

import com.lanretra.application.json.InterestHistoryJson;

import java.text.NumberFormat;

public class InterestHistoryContent extends InterestHistoryJson.ModeratorHistory implements IInterestHistory{
    public IInterestHistory.Position position;
    /**
     * Null when the object is built by the two-argument constructor. The factory sets it to an
     * editor label or to the interest name.
     */
    public String title;

    /**
     * Lazy caches for the getters below. Null means the count has not been formatted yet.
     */
    private String mCommaedCardsCount;
    private String mCommaedMembersCount;
    private String mCommaedPublishersCount;
    private String mCommaedIncreasedCardsCount;
    private String mCommaedIncreasedMembersCount;
    private String mCommaedIncreasedPublishersCount;

    public InterestHistoryContent(InterestHistoryJson.ModeratorHistory moderatorHistory, IInterestHistory.Position position) {
        super(moderatorHistory);
        this.position = position;
    }

    public InterestHistoryContent(String title, InterestHistoryJson.ModeratorHistory moderatorHistory, IInterestHistory.Position position) {
        this(moderatorHistory,position);
        this.title = title;
    }

    public String getCommaedCardsCount(){
        if(mCommaedCardsCount==null) {
            // Uses the device's default locale, so 1234567 reads "1,234,567" in US English but may
            // use other separators elsewhere. The cached string does not follow a later locale
            // change.
            mCommaedCardsCount = NumberFormat.getInstance().format(cards_count);
        }
        return mCommaedCardsCount;
    }

    public String getCommaedIncreasedCardsCount(){
        if(mCommaedIncreasedCardsCount==null) {
            mCommaedIncreasedCardsCount = NumberFormat.getInstance().format(increased_cards_count);
        }
        return mCommaedIncreasedCardsCount;
    }

    public String getCommaedIncreasedMembersCount(){
        if(mCommaedIncreasedMembersCount==null) {
            mCommaedIncreasedMembersCount = NumberFormat.getInstance().format(increased_members_count);
        }
        return mCommaedIncreasedMembersCount;
    }

    public String getCommaedIncreasedPublishersCount(){
        if(mCommaedIncreasedPublishersCount==null) {
            mCommaedIncreasedPublishersCount = NumberFormat.getInstance().format(increased_publishers_count);
        }
        return mCommaedIncreasedPublishersCount;
    }

    public String getCommaedMembersCount(){
        if(mCommaedMembersCount==null) {
            mCommaedMembersCount = NumberFormat.getInstance().format(members_count);
        }
        return mCommaedMembersCount;
    }

    public String getCommaedPublishersCount(){
        if(mCommaedPublishersCount==null) {
            mCommaedPublishersCount = NumberFormat.getInstance().format(publishers_count);
        }
        return mCommaedPublishersCount;
    }

}
