package com.sollario.droid.vistahub;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
