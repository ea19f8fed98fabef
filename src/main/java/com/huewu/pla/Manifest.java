/*
 * Exposes the custom C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.huewu.pla;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanretra.android.permission.C2D_MESSAGE";
    }
}
