package com.ralradex.pune_searchoffline;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
