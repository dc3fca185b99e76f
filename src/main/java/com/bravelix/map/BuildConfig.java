package com.bravelix.map;

public class BuildConfig {
    public final static boolean DEBUG = false;
}
