/*
 * Hands the runtime a fresh map on each getFunctions call, binding "init" to InitFunction and
 * "request" to RequestFunctionNative; dispose only logs, so the context holds nothing to release.
 */
package com.ralvovex.air.nativeExtensions.network;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class NetworkExtensionContext extends FREContext {

	@Override
	public void dispose() {
		Log.i(NetworkExtension.TAG, "NetworkExtensionContext::dispose");
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Log.i(NetworkExtension.TAG, "NetworkExtensionContext::getFunctions");

		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("init", new InitFunction());
		functions.put("request", new RequestFunctionNative());
		return functions;
	}
}
