/*
 * Caps a count for display: 100 or more becomes "+99", and any other value prints unchanged.
 */
package com.lanretra.application.helper;

public class NumberHelper {

    public static String getMaxTwoDigitNumberString(int count) {
        if (count >= 100) {
            return "+99";
        } else {
            return String.valueOf(count);
        }
    }
}
