/*
 * Holds an interest's moderator history and its last seven days of daily statistics, and derives
 * dashboard figures from them. Both arrays are sorted newest first, on demand, the first time a
 * sort method or any dashboard getter runs. A flag per array keeps later calls from sorting again.
 * Day and moderator entries parse their date strings once and cache the result in milliseconds,
 * and the comparators use those cached times. Counts come back as strings formatted for the
 * default locale, for example 12345 as "12,345" in a locale that groups by thousands.
 */
package com.lanretra.application.json;

import com.lanretra.framework.FormatHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InterestHistoryJson {
    public ModeratorHistory[] moderator_history;
    public DayHistory[] last_7days_history;

    /**
     * Set once the matching array has been sorted; an array assigned afterwards is not re-sorted.
     */
    private boolean mModeratorSorted = false;
    private boolean mDashboardSorted = false;

    /**
     * Sorts moderator_history in place through its list view, then copies it back; the array must
     * be non-null here.
     */
    public void sortModerator() {
        if (!mModeratorSorted) {
            List<ModeratorHistory> moderatorHistoryList = Arrays.asList(moderator_history);
            Collections.sort(moderatorHistoryList);
            moderator_history = moderatorHistoryList.toArray(new ModeratorHistory[]{});
            mModeratorSorted = true;
        }
    }

    public void sortDashboard() {
        if (!mDashboardSorted) {
            List<DayHistory> dayHistoryList = Arrays.asList(last_7days_history);
            Collections.sort(dayHistoryList);
            last_7days_history = dayHistoryList.toArray(new DayHistory[]{});
            mDashboardSorted = true;
        }
    }

    /**
     * Reads entry 0 after sorting, which is the most recent day; an empty array is caught and
     * reported as "0".
     */
    public String getYesterdayCardCount() {
        sortDashboard();
        try {
            DayHistory dayHistory = last_7days_history[0];
            return NumberFormat.getInstance().format(dayHistory.cards_count);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return "0";
        }
    }

    /**
     * Sums cards_count over every day in the array; an empty array gives "0".
     */
    public String getWeekCardCount() {
        sortDashboard();
        int count = 0;
        for (DayHistory dayHistory : last_7days_history) {
            count += dayHistory.cards_count;
        }

        return NumberFormat.getInstance().format(count);
    }

    public String getYesterdayMemberCount() {
        sortDashboard();
        try {
            DayHistory dayHistory = last_7days_history[0];
            return NumberFormat.getInstance().format(dayHistory.members_count);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return "0";
        }
    }

    public String getWeekMemberCount() {
        sortDashboard();
        int count = 0;
        for (DayHistory dayHistory : last_7days_history) {
            count += dayHistory.members_count;
        }

        return NumberFormat.getInstance().format(count);
    }

    /**
     * Number of moderator history entries, or 0 when the array is null.
     */
    public int size() {
        if (moderator_history == null) {
            return 0;
        }

        return moderator_history.length;
    }

    /**
     * One day of member and card counts, keyed by a label parsed with the pattern "MM / dd".
     */
    public static class DayHistory implements Comparable<DayHistory> {

        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM / dd");

        public int members_count;
        public int cards_count;
        public String label;
        private long labelInMillis = Long.MIN_VALUE;

        /**
         * Orders later times first. When another is later, diff is positive and this sorts after
         * it: this at 1000 ms and another at 2000 ms gives 1, so another comes first.
         */
        @Override
        public int compareTo(DayHistory another) {
            long diff = another.getTimeInMillis() - getTimeInMillis();
            if (diff>0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * Parses the label on first use and caches the millis. Long.MIN_VALUE marks the value as
         * not yet parsed, so a parse that yields that value is repeated on the next call.
         */
        public long getTimeInMillis() {

            if (labelInMillis == Long.MIN_VALUE) {
                labelInMillis = FormatHelper.getTime(label, DATE_FORMAT);
            }

            return labelInMillis;
        }
    }

    /**
     * One moderator period with totals, increases and a start date, whose parsed time and
     * formatted text are cached on first use.
     */
    public static class ModeratorHistory implements Comparable<ModeratorHistory> {

        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy. MM. dd");
        public Moderator moderator;
        public int members_count;
        public int cards_count;
        public int publishers_count;
        public int increased_members_count;
        public int increased_cards_count;
        public int increased_publishers_count;
        public String started_at;
        private long startedAtTimeInMillis = Long.MIN_VALUE;
        private String startedAtYYYYMMDD;

        /**
         * Copies every public field; the moderator reference is shared, not copied. The parsed
         * start time is reset so it is recomputed, and the formatted date cache starts null.
         */
        public ModeratorHistory(com.lanretra.application.json.InterestHistoryJson.ModeratorHistory copyHistory) {
            moderator = copyHistory.moderator;
            members_count = copyHistory.members_count;
            cards_count = copyHistory.cards_count;
            publishers_count = copyHistory.publishers_count;
            increased_members_count = copyHistory.increased_members_count;
            increased_cards_count = copyHistory.increased_cards_count;
            increased_publishers_count = copyHistory.increased_publishers_count;
            started_at = copyHistory.started_at;
            startedAtTimeInMillis = Long.MIN_VALUE;

        }

        /**
         * An explicit no-argument constructor must exist once the copying constructor is declared;
         * otherwise instances could not be created without a source.
         */
        public ModeratorHistory() {

        }

        public long getStartedAtTimeInMillis() {
            if (startedAtTimeInMillis == Long.MIN_VALUE) {
                startedAtTimeInMillis = FormatHelper.getTime(started_at);
            }

            return startedAtTimeInMillis;
        }

        /**
         * Formats the start time as year, month and day separated by a dot and a space, and caches
         * the text after the first call.
         */
        public String getStartedAtYYYYMMDD() {

            if (startedAtYYYYMMDD == null) {
                startedAtYYYYMMDD = DATE_FORMAT.format(new Date(getStartedAtTimeInMillis()));
            }

            return startedAtYYYYMMDD;
        }

        public boolean hasModerator() {

            if (moderator != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Same newest-first rule as DayHistory, comparing start times.
         */
        @Override
        public int compareTo(ModeratorHistory another) {
            long diff = another.getStartedAtTimeInMillis() - getStartedAtTimeInMillis();
            if (diff>0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    public static class Moderator {
        public int id;
        public String username;
        public String profile_image_url;
    }

    /**
     * Counts entries with a non-null moderator. A null array gives 0, and entries without a
     * moderator are skipped.
     */
    public int getEditorsCount() {

        if (moderator_history == null) {
            return 0;
        }

        int count = 0;

        for (ModeratorHistory moderatorHistory : moderator_history) {
            if (moderatorHistory.hasModerator()) {
                ++count;
            }
        }

        return count;
    }

}
