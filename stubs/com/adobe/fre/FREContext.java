// Stands in for the AIR runtime's Java API, which can't run here: written from this project's calls.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host hands the context its Activity and reads the status events, as {code, level}, that the
 * functions dispatch from any thread.
 */
public abstract class FREContext {

	private Activity activity;
	private final BlockingQueue<String[]> statusEvents = new LinkedBlockingQueue<>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only queues the event for pollStatusEvent, unlike AIR, which raises a StatusEvent on the
	 * ActionScript ExtensionContext.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(new String[] { code, level });
	}

	/** The next status event, or null when none comes within the time given. */
	public String[] pollStatusEvent(long timeoutMillis) throws InterruptedException {
		return statusEvents.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
