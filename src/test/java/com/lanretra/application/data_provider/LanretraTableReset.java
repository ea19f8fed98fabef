package com.lanretra.application.data_provider;

/**
 * For tests: the app's in-memory tables are static and outlive a test in the same JVM, while each
 * test's API stand-in makes its users anew, with names earlier tests used under other ids.
 */
public final class LanretraTableReset {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private LanretraTableReset() {
    }

    /**
     * Forgets the cached users. Their keys match by id or by name, so an earlier test's user of the
     * same name would otherwise stand for the new one.
     */
    public static void clearUsers() {
        // Only the user table is emptied, so a test that needs other cached tables reset must do
        // more than call this.
        LanretraTable.UserTable.clear();
    }
}
