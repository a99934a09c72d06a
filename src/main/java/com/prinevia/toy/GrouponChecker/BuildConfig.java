package com.prinevia.toy.GrouponChecker;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
