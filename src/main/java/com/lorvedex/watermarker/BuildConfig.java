package com.lorvedex.watermarker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
