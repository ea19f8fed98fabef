package com.huewu.pla;

public final class BuildConfig {
    public static boolean DEBUG = Boolean.parseBoolean("false");
}
