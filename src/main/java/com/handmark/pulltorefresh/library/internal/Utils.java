/*
 * Holds a shared log tag and a two-argument deprecation-warning entry point.
 */
package com.handmark.pulltorefresh.library.internal;

public class Utils {
    static final String LOG_TAG = "PullToRefresh";

    public static void warnDeprecation(String deprecated, String replacement) {}
}
