package com.edu.interest.learncar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
