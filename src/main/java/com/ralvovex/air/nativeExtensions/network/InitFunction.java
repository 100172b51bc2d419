/*
 * Handles the init call: it sends a log.info status event and an Android log line, then returns a
 * Boolean true to ActionScript.
 */
package com.ralvovex.air.nativeExtensions.network;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class InitFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
	  context.dispatchStatusEventAsync("log.info", "initialized");
		Log.i(NetworkExtension.TAG, "initialized");
		// Stays null, and is returned as null, when the Boolean cannot be created on this thread;
		// onError then carries the exception text.
		FREObject response = null;
		
		try {
      response = FREObject.newObject(true);
    } catch (FREWrongThreadException e) {
      context.dispatchStatusEventAsync("onError", e.toString());
      e.printStackTrace();
    }
	
		return response;
	}
}
