package com.melmenex.koreanclass;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
