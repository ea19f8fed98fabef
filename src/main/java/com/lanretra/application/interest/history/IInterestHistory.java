/*
 * Marks every row shown in the interest history list and carries that row's place on the timeline
 * as a set of bit flags.
 */
package com.lanretra.application.interest.history;

public interface IInterestHistory {
    static class Position {
        /**
         * Each flag is a distinct bit, so flags combine with OR: a one-entry history gives
         * FIRST|LAST = 3, and then isFirst and isLast both return true.
         */
        public static int FIRST=1;
        public static int LAST=2;
        public static int TOP=4;
        private int position;

        public Position(int position){
            this.position = position;
        }

        public boolean isFirst(){
            if((position & FIRST) == FIRST){
                return true;
            }
            return false;
        }

        public boolean isLast(){
            if((position & LAST) == LAST){
                return true;
            }
            return false;
        }

        public boolean isTop(){
            if((position & TOP) == TOP){
                return true;
            }
            return false;
        }
    }
}
