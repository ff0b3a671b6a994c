package com.dramemex.stopwatchtimer;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
