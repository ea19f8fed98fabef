/*
 * Turns a history response into the flat row list the adapter shows. A "Present" date comes first,
 * then, for each history entry, a content row followed by its start-date row, both sharing one
 * Position. Entry indices set the flags, and editor labels count down from the editor total as
 * moderator entries are met.
 */
package com.lanretra.application.interest.history;

import com.lanretra.application.json.InterestHistoryJson;

import java.util.ArrayList;
import java.util.List;

public class InterestHistoryFactory {
    private String mInterestName;

    public InterestHistoryFactory(String interestName){
        this.mInterestName = interestName;
    }

    private String getNthEditorString(int n){
        switch (n){
            case 1:
                return "1st Interest Editor";
            case 2:
                return "2nd Interest Editor";
            case 3:
                return "3rd Interest Editor";
            default:
                // Numbers above 3 take the "th" suffix, so 4 gives "4th Interest Editor".
                return String.format("%dth Interest Editor", n);
        }
    }

    public List<IInterestHistory> createInterestHistoryFrom(InterestHistoryJson data){
        // sortModerator runs first because row order, positions and editor numbering all follow
        // array order.
        data.sortModerator();

        List<IInterestHistory> interestHistoryList = new ArrayList<IInterestHistory>();
        int editorsCount = data.getEditorsCount();
        interestHistoryList.add(new InterestHistoryDate("Present", new IInterestHistory.Position(IInterestHistory.Position.TOP)));
        for (int i=0, size=data.size(); i<size; i++){
            InterestHistoryJson.ModeratorHistory item = data.moderator_history[i];

            IInterestHistory.Position position = getPosition(i, size);
            if(item.hasModerator()){
                interestHistoryList.add(new InterestHistoryContent(getNthEditorString(editorsCount), item, position));
                interestHistoryList.add(new InterestHistoryDate(item.getStartedAtYYYYMMDD(), position));
                // Counts down, so with 3 editors the first moderator entry is labelled "3rd", the
                // next "2nd", then "1st".
                editorsCount--;
            }else{
                // A final entry without a moderator gets the interest name as its title, and its
                // date is tagged as the creation date.
                if(isLastItem(i, size)){
                    interestHistoryList.add(new InterestHistoryContent(mInterestName, item, position));
                    interestHistoryList.add(new InterestHistoryDate(item.getStartedAtYYYYMMDD() + "  Interest Created!", position));
                }else{
                    interestHistoryList.add(new InterestHistoryContent(item, position));
                    interestHistoryList.add(new InterestHistoryDate(item.getStartedAtYYYYMMDD(), position));
                }
            }
        }

        return interestHistoryList;
    }

    private IInterestHistory.Position getPosition(int index, int size){
        int position = 0;
        // Index 0 gets FIRST and index size-1 gets LAST, so with size 1 both flags are set and the
        // value is 3. Middle entries get 0.
        if(index==0){
            position |= IInterestHistory.Position.FIRST;
        }
        if(isLastItem(index, size)){
            position |= IInterestHistory.Position.LAST;
        }

        return new IInterestHistory.Position(position);
    }

    private boolean isLastItem(int index, int size){
        return (index==(size-1));
    }
}
