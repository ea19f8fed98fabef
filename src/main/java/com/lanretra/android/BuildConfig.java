package com.lanretra.android;

public final class BuildConfig {
    public static boolean DEBUG;
}
