/*
 * Serves as the native extension's entry point: the constructor and initialize only log, dispose
 * does nothing, and createContext returns a new NetworkExtensionContext whatever context type is
 * asked for.
 */
package com.ralvovex.air.nativeExtensions.network;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NetworkExtension implements FREExtension {

	/**
	 * Tag for the Android log lines written by these classes.
	 */
	public final static String TAG = "com.ralvovex.";
	
	public NetworkExtension() {
		Log.i(TAG, "NetworkExtension::initialize");
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
		Log.i(TAG, "NetworkExtension::initialize");
	}

	@Override
	public FREContext createContext(String contextType) {
		Log.i(TAG, "NetworkExtension::createContext");

		return new NetworkExtensionContext();
	}
}
