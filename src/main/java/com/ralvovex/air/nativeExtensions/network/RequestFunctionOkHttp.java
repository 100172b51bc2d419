/*
 * Sends an HTTP request for the AIR runtime through OkHttp and reports the reply or failure as
 * status events. call checks for a connected network, builds an OkHttp Request from the url, body,
 * method and header arguments, and hands a resend loop to AsyncTask's shared executor, returning a
 * running counter at once. The loop runs the call on that worker thread and dispatches the reply
 * body as "onResult" or an error as "onError". One client, created in the constructor, serves
 * every call.
 */
package com.ralvovex.air.nativeExtensions.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Same arguments and events as RequestFunctionNative, with the request sent through OkHttp on a
 * background thread, as the network may not be used on the calling (main) thread.
 */
public class RequestFunctionOkHttp implements FREFunction {

    /**
     * Same limits as in RequestFunctionNative, in milliseconds: a 40-second window, at least two
     * tries and a one-second pause between them.
     */
    public static final int TIMEOUT_FOR_TRIES = 40000;
    public static final int RESEND_TRIES      = 2;
    public static final int RESEND_DELAY      = 1000;

    /**
     * Returned and incremented on each call; the background work does not use it.
     */
    private int id = 0;
    private OkHttpClient client;
    /**
     * Media type given to every request body built in call.
     */
    private final MediaType JSON;

    public RequestFunctionOkHttp() {
        // A single client for all calls lets OkHttp pool connections between requests.
        client = new OkHttpClient();
        JSON = MediaType.parse("application/json; charset=utf-8");
    }

    @Override
    public FREObject call(final FREContext context, FREObject[] freObjects) {
        Log.i(NetworkExtension.TAG, "RequestFunctionOkHttp::call args=" + freObjects.toString());

        final ConnectivityManager connMgr = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        context.dispatchStatusEventAsync("log.info", "connMgr " + connMgr);
        try {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            context.dispatchStatusEventAsync("log.info", "networkInfo=" + networkInfo + " client=" + client);
            if (networkInfo != null && networkInfo.isConnected()) {
                String url = freObjects[0].getAsString();
                String data = freObjects[1].getAsString();
                String method = freObjects[2].getAsString();

                Log.i(NetworkExtension.TAG, "RequestFunction::call  url=" + url + " data=" + data + " method=" + method + " args.length=" + freObjects.length);

                List<String> headers = new ArrayList<>();
                for (int i = 3; i < freObjects.length; i++) {
                    headers.add(freObjects[i].getAsString());
                }

                context.dispatchStatusEventAsync("log.info", "data parsed json=" + JSON);
                // The body is built even for GET and HEAD and left out when the request is built
                // below.
                RequestBody body = RequestBody.create(JSON, data);

                context.dispatchStatusEventAsync("log.info", "body=" + body);

                Request.Builder builder = new Request.Builder()
                        .url(url)
                        // OkHttp refuses a body for GET and HEAD.
                        .method(method.toUpperCase(), "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) ? null : body);
                context.dispatchStatusEventAsync("log.info", "addHeaders");
                // headers come as alternating key/value entries
                for (Iterator<String> headersList = headers.iterator(); headersList.hasNext(); ) {
                    String key = headersList.next();
                    String value = headersList.next();

                    // addHeader keeps earlier values, so a key given twice is sent twice.
                    builder.addHeader(key, value);
                }
                context.dispatchStatusEventAsync("log.info", "build request");
                Request request = builder.build();

                context.dispatchStatusEventAsync("log.info", "request=" + request);

                // The lambda captures this call's request, networkInfo and context, so overlapping
                // calls do not share state.
                AsyncTask.execute(() -> {
                    boolean completed = false;
                    long timeLimit = System.currentTimeMillis() + TIMEOUT_FOR_TRIES;
                    int i = 0;
                    // completed stops the loop after a reply or a non-resendable error; otherwise
                    // the limits work as in RequestFunctionNative, for example a first timeout
                    // gives i = 1 and forces a second try.
                    while (!completed && (System.currentTimeMillis() < timeLimit || i < RESEND_TRIES)) {
                        try {
                            context.dispatchStatusEventAsync("log.info", "try send i=" + i);
                            Response response = client.newCall(request).execute();

                            context.dispatchStatusEventAsync("log.info", "get result string");
                            // Any status, errors included, ends as onResult with the body;
                            // string() reads the whole body and closes it.
                            context.dispatchStatusEventAsync("onResult", response.body().string());
                            completed = true;
                        } catch (SocketTimeoutException | UnknownHostException | ProtocolException | FileNotFoundException e) {
                            i++;
                            context.dispatchStatusEventAsync("log.info", "resend i=" + i + " e=" + e.toString() + " networkInfo=" + networkInfo);
                            Log.e(NetworkExtension.TAG, "error", e);
                            try {
                                Thread.sleep(RESEND_DELAY);
                            } catch (InterruptedException ignored) {
                            }
                        } catch (IOException e) {
                            // Other I/O errors end the loop at once with a single onError event.
                            completed = true;
                            Log.e(NetworkExtension.TAG, "IOException", e);
                            context.dispatchStatusEventAsync("onError", e.toString());
                        }

                    }
                    // The give-up message goes out only when every try ended in a resendable
                    // exception.
                    if (!completed) {
                        context.dispatchStatusEventAsync("onError", "forwarding of the timeout ended unsuccessfully");
                    }
                });

            } else {
                context.dispatchStatusEventAsync("onError", "network is not available");
            }
        } catch (FRETypeMismatchException | FREInvalidObjectException | FREWrongThreadException e) {
            context.dispatchStatusEventAsync("onError", "RequestFunction::call" + e.toString());
            Log.e(NetworkExtension.TAG, "RequestFunction::call " + e);
        }

        try {
            // Returned at once, before the background request finishes.
            return FREObject.newObject(id++);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            return null;
        }
    }
}
