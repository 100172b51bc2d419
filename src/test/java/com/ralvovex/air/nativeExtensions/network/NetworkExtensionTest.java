package com.ralvovex.air.nativeExtensions.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Runs each job as the AIR runtime joins the extension, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkExtensionTest {

	private NetworkExtension extension;
	private FREContext context;
	private Map<String, FREFunction> functions;
	private HttpServer server;
	private String url;
	private volatile int status = 200;
	private volatile int hits;
	private volatile String seenMethod;
	private volatile String seenBody;
	private volatile Headers seenHeaders;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits++;
			seenMethod = exchange.getRequestMethod();
			seenHeaders = exchange.getRequestHeaders();
			seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = ("answer to " + seenBody).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		extension = new NetworkExtension();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		functions = context.getFunctions();
	}

	@After
	public void tearDown() {
		context.dispose();
		extension.dispose();
		server.stop(0);
	}

	private int request(FREObject... args) throws Exception {
		return functions.get("request").call(context, args).getAsInt();
	}

	private int request(String... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = FREObject.newObject(args[i]);
		}
		return request(objects);
	}

	private static String[] last(List<String[]> events) {
		return events.get(events.size() - 1);
	}

	@Test
	public void initReturnsTrueAndLogs() throws Exception {
		assertTrue(functions.get("init").call(context, new FREObject[0]).getAsBool());
		assertArrayEquals(new String[] { "log.info", "initialized" }, context.pollStatusEvent(0));
	}

	@Test
	public void requestSendsMethodHeadersAndBodyAndAnswersWithTheResponse() throws Exception {
		assertEquals(0, request(url, "{\"a\":1}", "put", "X-Token", "abc", "X-Other", "two"));
		assertArrayEquals(new String[] { "onResult", "answer to {\"a\":1}" }, last(RequestExample.awaitAnswer(context)));
		assertEquals("PUT", seenMethod);
		assertEquals("abc", seenHeaders.getFirst("X-Token"));
		assertEquals("two", seenHeaders.getFirst("X-Other"));
		assertEquals("{\"a\":1}", seenBody);

		assertEquals(1, request(url, "b", "post"));
		assertArrayEquals(new String[] { "onResult", "answer to b" }, last(RequestExample.awaitAnswer(context)));
	}

	@Test
	public void errorStatusBodyComesAsResultWithLogError() throws Exception {
		status = 404;
		request(url, "c", "post");
		List<String[]> events = RequestExample.awaitAnswer(context);
		assertArrayEquals(new String[] { "log.error", "message=answer to c" }, events.get(events.size() - 2));
		assertArrayEquals(new String[] { "onResult", "answer to c" }, last(events));
	}

	@Test
	public void callErrorsComeAsOnErrorAndSendNothing() throws Exception {
		request(FREObject.newObject(1), FREObject.newObject("d"), FREObject.newObject("post"));
		String[] answer = last(RequestExample.awaitAnswer(context));
		assertEquals("onError", answer[0]);
		assertTrue(answer[1], answer[1].startsWith("RequestFunction::call"));

		ConnectivityManager connectivity = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		request(url, "e", "post");
		assertArrayEquals(new String[] { "onError", "network is not available" }, last(RequestExample.awaitAnswer(context)));
		assertEquals(0, hits);
	}

	@Test
	public void refusedConnectionComesAsOnErrorAtOnce() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		request("http://127.0.0.1:" + port + "/", "f", "post");
		String[] answer = last(RequestExample.awaitAnswer(context));
		assertEquals("onError", answer[0]);
		assertTrue(answer[1], answer[1].startsWith("java.net.ConnectException"));
	}
}
