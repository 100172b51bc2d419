/*
 * Drives the extension as the AIR runtime would, against a local HTTP server. setUp starts the
 * server on a free port and builds a context with a Robolectric Activity. Each test calls "init"
 * or "request" through the function map and waits for status events with
 * RequestExample.awaitAnswer. It then checks those events and the volatile fields that the server
 * thread fills in. Tests set status and gate before a request to steer the next answer. tearDown
 * disposes the context and extension before stopping the server.
 */
package com.ralvovex.air.nativeExtensions.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** Runs each job as the AIR runtime joins the extension, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkExtensionTest {

	private NetworkExtension extension;
	private FREContext context;
	private Map<String, FREFunction> functions;
	private HttpServer server;
	private String url;
	/**
	 * Status code of every answer except the /loop redirect; a test changes it to get an error
	 * answer.
	 */
	private volatile int status = 200;
	/**
	 * Counts only requests that got past the gate, so /loop redirects, which return earlier, never
	 * add to it.
	 */
	private volatile int hits;
	private volatile String seenMethod;
	private volatile String seenBody;
	private volatile Headers seenHeaders;
	/**
	 * A latch of count 0 lets the handler answer at once; a test swaps in a latch of count 1 to
	 * hold the answer until it calls countDown.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build url; backlog 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path picks the answer: /json has no charset, /gzip is compressed, /empty has no body
		// and /loop redirects to itself. Each answer waits for the gate.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/loop")) {
				exchange.getResponseHeaders().set("Location", "/loop");
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			try {
				// The result of await is ignored, so a gate that is never opened only delays the
				// answer by 2 seconds.
				gate.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			hits++;
			seenMethod = exchange.getRequestMethod();
			seenHeaders = exchange.getRequestHeaders();
			// The answer echoes the body, so a request sent without a body, such as the GET below,
			// gets "answer to ".
			seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = ("answer to " + seenBody).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.equals("/json") ? "application/json" : "text/plain; charset=utf-8");
			if (path.equals("/gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
					zip.write(answer);
				}
				answer = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// A length of -1 sends the headers with no body, which the error test expects to
			// arrive as onResult with an empty string.
			exchange.sendResponseHeaders(status, path.equals("/empty") ? -1 : answer.length);
			if (!path.equals("/empty")) {
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		extension = new NetworkExtension();
		extension.initialize();
		context = extension.createContext("");
		// The functions reach Android services through this Activity; the offline test takes its
		// ConnectivityManager from it.
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		functions = context.getFunctions();
	}

	@After
	public void tearDown() {
		context.dispose();
		extension.dispose();
		server.stop(0);
	}

	/**
	 * Returns the int that "request" hands back at once: the first test expects 0 from its first
	 * call and 1 from its second.
	 */
	private int request(FREObject... args) throws Exception {
		return functions.get("request").call(context, args).getAsInt();
	}

	private int request(String... args) throws Exception {
		return request(objects(args));
	}

	/**
	 * Wraps the strings in order, as "request" reads them: url, body, method, then header name and
	 * value pairs.
	 */
	private static FREObject[] objects(String... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = FREObject.newObject(args[i]);
		}
		return objects;
	}

	private static String[] last(List<String[]> events) {
		return events.get(events.size() - 1);
	}

	@Test
	public void initReturnsTrueAndLogs() throws Exception {
		assertTrue(functions.get("init").call(context, new FREObject[0]).getAsBool());
		// A wait of 0 takes only an event already queued, so "initialized" must be dispatched
		// before call returns.
		assertArrayEquals(new String[] { "log.info", "initialized" }, context.pollStatusEvent(0));
	}

	@Test
	public void requestSendsMethodHeadersAndBodyAndAnswersWithTheResponse() throws Exception {
		// Lower-case "put" must reach the server as PUT, and the pairs after the method must
		// become request headers.
		assertEquals(0, request(url, "{\"a\":1}", "put", "X-Token", "abc", "X-Other", "two"));
		assertArrayEquals(new String[] { "onResult", "answer to {\"a\":1}" }, last(RequestExample.awaitAnswer(context)));
		assertEquals("PUT", seenMethod);
		assertEquals("abc", seenHeaders.getFirst("X-Token"));
		assertEquals("two", seenHeaders.getFirst("X-Other"));
		assertEquals("{\"a\":1}", seenBody);

		assertEquals(1, request(url, "b", "post"));
		assertArrayEquals(new String[] { "onResult", "answer to b" }, last(RequestExample.awaitAnswer(context)));

		request(url, "b", "get");
		assertArrayEquals(new String[] { "onResult", "answer to " }, last(RequestExample.awaitAnswer(context)));
		assertEquals("GET", seenMethod);
	}

	@Test
	public void compressedAnswerAndAnswerWithoutCharsetAreRead() throws Exception {
		request(url + "gzip", "g", "post");
		assertArrayEquals(new String[] { "onResult", "answer to g" }, last(RequestExample.awaitAnswer(context)));
		request(url + "json", "h", "post");
		assertArrayEquals(new String[] { "onResult", "answer to h" }, last(RequestExample.awaitAnswer(context)));
	}

	@Test
	public void errorStatusBodyComesAsResultWithLogError() throws Exception {
		status = 404;
		request(url, "c", "post");
		List<String[]> events = RequestExample.awaitAnswer(context);
		// For an error status, the body also comes as log.error, one event before the onResult
		// that carries the same body.
		assertArrayEquals(new String[] { "log.error", "message=answer to c" }, events.get(events.size() - 2));
		assertArrayEquals(new String[] { "onResult", "answer to c" }, last(events));

		status = 500;
		request(url + "empty", "c", "post");
		assertArrayEquals(new String[] { "onResult", "" }, last(RequestExample.awaitAnswer(context)));
	}

	@Test
	public void callErrorsComeAsOnErrorAndSendNothing() throws Exception {
		// An int where the url string belongs must come back as onError whose text starts with
		// RequestFunction::call.
		request(FREObject.newObject(1), FREObject.newObject("d"), FREObject.newObject("post"));
		String[] answer = last(RequestExample.awaitAnswer(context));
		assertEquals("onError", answer[0]);
		assertTrue(answer[1], answer[1].startsWith("RequestFunction::call"));

		ConnectivityManager connectivity = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the request must end in onError; hits still being 0 shows that
		// neither call reached the server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		request(url, "e", "post");
		assertArrayEquals(new String[] { "onError", "network is not available" }, last(RequestExample.awaitAnswer(context)));
		assertEquals(0, hits);
	}

	@Test
	public void refusedConnectionComesAsOnErrorAtOnce() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once leaves a port with no listener, so
		// connecting there is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		request("http://127.0.0.1:" + port + "/", "f", "post");
		String[] answer = last(RequestExample.awaitAnswer(context));
		assertEquals("onError", answer[0]);
		assertTrue(answer[1], answer[1].startsWith("java.net.ConnectException"));
	}

	@Test
	public void attemptsThatFailAtOnceAreResentOnceASecondUntilTheWindowEnds() throws Exception {
		// /loop answers every attempt with a redirect to itself. The test counts events whose
		// second field starts with "resend" and expects at most TIMEOUT_FOR_TRIES / RESEND_DELAY +
		// 1 of them, ending in the onError about forwarding.
		request(url + "loop", "", "get");
		List<String[]> events = RequestExample.awaitAnswer(context);
		assertArrayEquals(new String[] { "onError", "forwarding of the timeout ended unsuccessfully" }, last(events));
		long resends = events.stream().filter(event -> event[1].startsWith("resend")).count();
		assertTrue(resends + " resends", resends <= RequestFunctionNative.TIMEOUT_FOR_TRIES / RequestFunctionNative.RESEND_DELAY + 1);
	}

	@Test
	public void otherVersionsSendTheMethodAndAnswerAfterCallReturns() throws Exception {
		for (FREFunction version : new FREFunction[] { new RequestFunction(), new RequestFunctionAndroid(), new RequestFunctionOkHttp() }) {
			// A fresh latch of count 1 per version holds the server's answer, so no onResult may
			// be queued before countDown; the poll loop also drains older events.
			gate = new CountDownLatch(1);
			version.call(context, objects(url, "i", "get"));
			for (String[] event; (event = context.pollStatusEvent(0)) != null;) {
				assertNotEquals("onResult", event[0]);
			}
			gate.countDown();
			assertArrayEquals(new String[] { "onResult", "answer to " }, last(RequestExample.awaitAnswer(context)));
			assertEquals("GET", seenMethod);
		}
	}
}
