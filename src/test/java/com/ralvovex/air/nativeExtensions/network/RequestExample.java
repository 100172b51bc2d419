/*
 * Lets the extension be run by hand. main stores the command-line arguments in a system property
 * and runs this class through JUnitCore. It then prints any failure traces and exits with 0 or 1.
 * Inside Robolectric, run rebuilds the arguments and drives the extension. NetworkExtensionTest
 * waits for each answer through awaitAnswer.
 */
package com.ralvovex.air.nativeExtensions.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the AIR runtime's part inside Robolectric, the Android host: loads the extension, calls
 * "init", then "request" with the command line's url, body, method and header pairs, and prints
 * what each call returns and every status event until the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExample {

	public static void main(String[] args) {
		// Robolectric loads this class again in its own class loader, so the arguments go through a
		// system property.
		System.setProperty("example.args", String.join("\0", args));
		Result result = JUnitCore.runClasses(RequestExample.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// run needs main to have set the property first; with no arguments the joined string is
		// empty and split returns one empty string, so "request" gets a single empty argument.
		String[] args = System.getProperty("example.args").split("\0");
		NetworkExtension extension = new NetworkExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Map<String, FREFunction> functions = context.getFunctions();

		System.out.println("init returned " + functions.get("init").call(context, new FREObject[0]).getAsBool());
		FREObject[] request = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			request[i] = FREObject.newObject(args[i]);
		}
		System.out.println("request returned " + functions.get("request").call(context, request).getAsInt());
		awaitAnswer(context);

		context.dispose();
		extension.dispose();
	}

	/**
	 * Prints each status event as it comes, idling the main looper where onPostExecute runs, until
	 * onResult or onError or 60 s have passed; returns the events.
	 */
	static List<String[]> awaitAnswer(FREContext context) throws InterruptedException {
		List<String[]> events = new ArrayList<>();
		// The 60 s limit ends the loop even if neither onResult nor onError comes; the list then
		// holds only what did arrive.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// Robolectric runs main-looper tasks only when the looper is idled from this thread,
			// so without this nothing that onPostExecute dispatches would arrive.
			shadowOf(Looper.getMainLooper()).idle();
			String[] event = context.pollStatusEvent(20);
			if (event != null) {
				System.out.println(event[0] + ": " + event[1]);
				events.add(event);
				if (event[0].equals("onResult") || event[0].equals("onError")) {
					break;
				}
			}
		}
		return events;
	}
}
