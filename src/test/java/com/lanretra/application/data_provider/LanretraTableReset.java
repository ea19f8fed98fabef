package com.lanretra.application.data_provider;

/**
 * For tests: the app's in-memory tables are static and outlive a test in the same JVM, while each
 * test's API stand-in hands out ids from 1 again.
 */
public final class LanretraTableReset {
    private LanretraTableReset() {
    }

    /**
     * Forgets the cached users. Their keys match by id or by name, so an earlier test's user with
     * the same id would otherwise keep its name as the key of the new one.
     */
    public static void clearUsers() {
        LanretraTable.UserTable.clear();
    }
}
