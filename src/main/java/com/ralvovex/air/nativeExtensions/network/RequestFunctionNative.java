/*
 * Sends an HTTP request for the AIR runtime with HttpURLConnection and reports the outcome as
 * status events on the extension context. call checks that a network is connected, packs the url,
 * body, method and header arguments into a RequestData, and starts a DownloadWebpageTask; it
 * returns a running counter at once instead of the answer. The task's doInBackground calls
 * downloadUrl, which gets a connection from getConnection, writes the body, and reads the reply
 * with readIt; onPostExecute then sends a non-null reply as "onResult". The context field is
 * overwritten on each call and read by the task, so it holds the context of the latest call.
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

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class RequestFunctionNative implements FREFunction {

    /**
     * Used to encode the request body, and as the charset for a response whose Content-Type names
     * none.
     */
    public static final String CHARSET       = "UTF-8";
    /**
     * Values in milliseconds: the two timeouts go to each connection, while TIMEOUT_FOR_TRIES,
     * RESEND_TRIES and RESEND_DELAY bound the resend loop in doInBackground.
     */
    public static final int CONNECT_TIMEOUT  = 40000;
    public static final int READ_TIMEOUT     = 90000;
    public static final int TIMEOUT_FOR_TRIES = 40000;
    public static final int RESEND_TRIES      = 2;
    public static final int RESEND_DELAY      = 1000;
    /**
     * Set at the start of each call and read by the background task whenever it dispatches an
     * event.
     */
    private NetworkExtensionContext context;

    /**
     * Returned to the caller and then incremented, so successive calls get 0, 1, 2 and so on;
     * neither the task nor its events carry it.
     */
    private int id = 0;
    /**
     * Looked up by URL in getConnection, where a miss opens a new connection.
     */
    private Map<String, HttpURLConnection> connections = new HashMap<>();

    @Override
    public FREObject call(final FREContext context, FREObject[] freObjects) {
        this.context = (NetworkExtensionContext) context;
        Log.i(NetworkExtension.TAG, "RequestFunction::call args=" + freObjects.toString());

        final ConnectivityManager connMgr = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        context.dispatchStatusEventAsync("log.info", "connMgr " + connMgr);
        try {
            // A null NetworkInfo means no active network; in that case, or when the network is not
            // connected, only an onError event is sent and no task starts.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            context.dispatchStatusEventAsync("log.info", " networkInfo=" + networkInfo);
            if (networkInfo != null && networkInfo.isConnected()) {
                String url = freObjects[0].getAsString();
                String data = freObjects[1].getAsString();
                String method = freObjects[2].getAsString();

                Log.i(NetworkExtension.TAG, "RequestFunction::call  url=" + url + " data=" + data + " method=" + method + " args.length=" + freObjects.length);

                List<String> headers = new ArrayList<>();
                // Every argument after the third is taken as a header entry, in the order given.
                for (int i = 3; i < freObjects.length; i++) {
                    headers.add(freObjects[i].getAsString());
                }

                // Upper-casing makes, for example, "get" match the GET test in downloadUrl.
                new DownloadWebpageTask().execute(new RequestData(url, data, method.toUpperCase(), headers, networkInfo));
            } else {
                context.dispatchStatusEventAsync("onError", "network is not available");
            }
        } catch (FRETypeMismatchException | FREInvalidObjectException | FREWrongThreadException e) {
            // Argument conversion errors become onError events, and the id below is still
            // returned.
            context.dispatchStatusEventAsync("onError", "RequestFunction::call" + e.toString());
            Log.e(NetworkExtension.TAG, "RequestFunction::call " + e);
        }

        try {
            return FREObject.newObject(id++);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds one request's arguments for the background task; networkInfo is read only by the
     * resend log line.
     */
    private class RequestData {
        private String url;
        private String data;
        private String method;
        private List<String> headers;
        private NetworkInfo networkInfo;

        public RequestData(String url, String data, String method, List<String> headers, NetworkInfo networkInfo) {
            this.url = url;
            this.data = data;
            this.method = method;
            this.headers = headers;
            this.networkInfo = networkInfo;
        }
    }


    /**
     * Runs downloadUrl off the calling thread; errors are dispatched from the background thread
     * directly, and only a non-null body reaches onPostExecute.
     */
    private class DownloadWebpageTask extends AsyncTask<RequestData, Void, String> {

        @Override
        protected String doInBackground(RequestData... requests) {
            context.dispatchStatusEventAsync("log.info", "doInBackground urls=" + requests);
            int i = 0;
            // The loop continues while the 40-second window is open or fewer than two resendable
            // failures have occurred, so at least two tries are made. Example: if the first try
            // times out after the 40-second connect timeout, i becomes 1 and a second try runs;
            // when it fails, i is 2 and the window has passed, so the loop ends.
            long timeLimit = System.currentTimeMillis() + TIMEOUT_FOR_TRIES;

            while (System.currentTimeMillis() < timeLimit || i < RESEND_TRIES) {
                // Only the first request passed to execute is sent.
                RequestData requestData = requests[0];
                try {
                    return downloadUrl(requestData);
                } catch (SocketTimeoutException | UnknownHostException | ProtocolException | FileNotFoundException e) {
                    i++;
                    context.dispatchStatusEventAsync("log.info", "resend i=" + i + " e=" + e.toString() + " networkInfo=" + requestData.networkInfo);
                    // An attempt that fails at once, such as on an unknown host, is not resent at once.
                    try {
                        Thread.sleep(RESEND_DELAY);
                    } catch (InterruptedException ignored) {
                    }
                } catch (IOException e) {
                    // Other I/O errors are not resent: the error is reported once, and the null
                    // result keeps onPostExecute silent.
                    context.dispatchStatusEventAsync("onError", e.toString());
                    return null;
                }

            }
            // Reached only when every try ended in one of the resendable exceptions and both the
            // time and try limits are spent.
            context.dispatchStatusEventAsync("onError", "forwarding of the timeout ended unsuccessfully");
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // A null result means the failure was already reported as onError, so nothing more is
            // sent.
            if(result != null) {
                context.dispatchStatusEventAsync("onResult", result);
            }
        }

        /**
         * Makes one attempt and returns the reply text, including the error body when the status
         * is 400 or more, so an error status still ends as onResult rather than onError.
         */
        private String downloadUrl(RequestData requestData) throws IOException {
            context.dispatchStatusEventAsync("log.info", "downloadUrl urls=" + requestData.url);

            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = getConnection(requestData.url);
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // A method HttpURLConnection does not know makes setRequestMethod throw
                // ProtocolException, which doInBackground treats like the other resendable errors.
                conn.setRequestMethod(requestData.method);

                // A GET sends no body: with output on, the connection would send it as a POST.
                conn.setDoOutput(!"GET".equals(requestData.method));
                conn.setDoInput(true);
                // Zero selects the default chunk size, so the body is streamed without a
                // Content-Length header; a GET has no body to stream.
                if (conn.getDoOutput()) {
                    conn.setChunkedStreamingMode(0);
                }
                // headers come as alternating key/value entries
                for (Iterator<String> headersList = requestData.headers.iterator(); headersList.hasNext(); ) {
                    String key = headersList.next();
                    String value = headersList.next();

                    // setRequestProperty replaces any earlier value for the same key, including
                    // those set in getConnection.
                    conn.setRequestProperty(key, value);
                }

                //Starts the query
                context.dispatchStatusEventAsync("log.info", "Starts the query");
                // The body must be written before getResponseCode, which sends the request and
                // reads the reply status.
                if (conn.getDoOutput()) {
                    out = conn.getOutputStream();
                    writeStream(out, requestData.data);
                }
                context.dispatchStatusEventAsync("log.info", "data sent");
                int status = conn.getResponseCode();

                context.dispatchStatusEventAsync("log.info", "response status=" + status);
                // For statuses of 400 and up the body is on the error stream, as getInputStream
                // would throw instead.
                if (status >= 400) {
                    in = conn.getErrorStream();
                    // An error status without a body has no error stream.
                    final String message = in != null ? readIt(in, conn) : "";
                    context.dispatchStatusEventAsync("log.error", "message=" + message);
                    return message;
                } else {

                    in = conn.getInputStream();
                    context.dispatchStatusEventAsync("log.info", "Convert the InputStream into a string");

                    return readIt(in, conn);
                }
            }finally {
                // Both streams are closed whatever the outcome; the connection itself is not
                // disconnected here.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Returns the connection cached for the URL if there is one, otherwise opens a new one
         * that asks for gzip, which readIt then unpacks.
         */
        private HttpURLConnection getConnection(String uri) throws IOException {
            HttpURLConnection conn = connections.get(uri);
            if (conn == null) {
                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            return conn;
        }

        private void writeStream(OutputStream out, String data) throws IOException {
            // The body is encoded as UTF-8 whatever Content-Type header the caller sent.
            out.write(data.getBytes(CHARSET));
        }

        // Reads an InputStream and converts it to a String.
        public String readIt(InputStream stream, HttpURLConnection conn) throws IOException {
            StringBuilder result = new StringBuilder();

            try {
                final String contentType = conn.getHeaderField("Content-Type");
                String charset = null;

                if (contentType != null) {
                    // A type without a charset parameter, such as application/json, is read as UTF-8.
                    charset = CHARSET;
                    for (String param : contentType.replace(" ", "").split(";")) {
                        if (param.startsWith("charset=")) {
                            // Splitting at the first '=' only keeps any later '=' inside the
                            // value.
                            charset = param.split("=", 2)[1];
                            break;
                        }
                    }
                }

                // Without a Content-Type, nothing is read and the empty string is returned.
                if (charset != null) {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        // Accept-Encoding is set by hand, so the connection leaves the body compressed.
                        stream = new GZIPInputStream(stream);
                    }
                    // Reads in 1024-character chunks until end of stream; closing the reader also
                    // closes the stream it wraps.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
                        char[] buffer = new char[1024];
                        int count;
                        while ((count = reader.read(buffer)) != -1) {
                            result.append(buffer, 0, count);
                        }
                    }
                } else {
                    // It's likely binary content
                    Log.e(NetworkExtension.TAG, "RequestFunction::readIt recieved binary data");
                }
            } catch (IOException e) {
                // Read errors are logged and passed on, so a cut body is not taken for the answer.
                Log.e(NetworkExtension.TAG, "RequestFunction::readIt " + e);
                throw e;
            }
            return result.toString();
        }




    }
}
