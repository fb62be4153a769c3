package com.elnevex.snap.screenshot.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
