package com.telbetix.clients.antenazg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
