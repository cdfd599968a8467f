package com.misalor.vibes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
