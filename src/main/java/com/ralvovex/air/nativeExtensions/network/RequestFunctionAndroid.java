/*
 * Runs HTTP requests from ActionScript on an AsyncTask, retrying some network failures, and
 * reports each response body through status events. call checks the active network, packs url,
 * body, method, header pairs and the NetworkInfo into a RequestData and starts a new
 * DownloadWebpageTask. In the background, doInBackground loops over downloadUrl, which gets a
 * connection from getConnection, writes any body, checks the status and decodes the error or
 * response body with readIt. onPostExecute then dispatches a non-null result as onResult; the
 * context field is replaced by each call and read by every task.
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
import java.io.Reader;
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

public class RequestFunctionAndroid implements FREFunction {
  
  public static final String CHARSET = "UTF-8";
  /**
   * All values are in milliseconds: a 40 s retry window, a 1 s pause before each resend, a 90 s
   * read timeout and a 40 s connect timeout.
   */
  public static final int TIMEOUT_FOR_TRIES = 40000;
  /**
   * Least number of retryable failures before the retry loop may stop, even if the 40 s window has
   * already closed.
   */
  public static final int RESEND_TRIES = 2;
  public static final int RESEND_DELAY = 1000;
  public static final int READ_TIMEOUT = 90000;
  public static final int CONNECT_TIMEOUT = 40000;
  
  /**
   * The NetworkInfo kept here is used only in the resend log event.
   */
  private class RequestData {
    private String url;
    private String data;
    private String method;
    private List<String> headers;
    private NetworkInfo networkInfo;

    public RequestData(String url, String data, String method, List<String> headers, NetworkInfo networkInfo) {
      super();
      this.url = url;
      this.data = data;
      this.method = method;
      this.headers = headers;
      this.networkInfo = networkInfo;
    }    
  }
  
  /**
   * Failures reach ActionScript as onError events from doInBackground; a null result means that
   * has already happened.
   */
  private class DownloadWebpageTask extends AsyncTask<RequestData, Void, String> {

    @Override
    protected String doInBackground(RequestData... requests) {
      context.dispatchStatusEventAsync("log.info", "doInBackground urls=" + requests);
      
      // Unless a try succeeds or fails in some other way, at least two tries are made: if the
      // first spends the full 40 s connect timeout and throws SocketTimeoutException, i is 1 and
      // the window is closed, yet i < 2 still allows one more try.
      long timeoutLimit = System.currentTimeMillis() + TIMEOUT_FOR_TRIES;
      
      // Retries continue while fewer than RESEND_TRIES retryable failures have occurred, or the 40
      // s window is still open. Both must be exhausted to stop. For example, two DNS failures
      // within 1 s keep retrying, once a second, until 40 s have passed.
      for(int i = 0; i < RESEND_TRIES || System.currentTimeMillis() < timeoutLimit; )
      {
        RequestData data = requests[0];
        try {
          return downloadUrl(data);
        } catch (SocketTimeoutException | UnknownHostException 
            | ProtocolException | FileNotFoundException e) {
          // i counts only the four retryable exception types; any other IOException ends the task
          // at once with onError.
          i++;
          context.dispatchStatusEventAsync("log.info", "resend i=" + i + " e=" + e.toString() + " networkInfo=" + data.networkInfo);
          try {
            Thread.sleep(RESEND_DELAY);
          } catch (InterruptedException ignored) {
          }
        } catch (IOException e) {
          context.dispatchStatusEventAsync("onError", e.toString());
          return null;
        }
      }
      
      // Reached only when both limits are spent; returning null keeps onPostExecute from sending
      // onResult.
      context.dispatchStatusEventAsync("onError", "forwarding of the timeout ended unsuccessfully");
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      // Runs on the UI thread once doInBackground returns; null means onError was already
      // dispatched.
      if (result != null)
        context.dispatchStatusEventAsync("onResult", result);
    }

    private String downloadUrl(RequestData requestData) throws IOException {
      context.dispatchStatusEventAsync("log.info", "downloadUrl urls=" + requestData.url);
      InputStream in = null;
      InputStream err = null;
      OutputStream out = null;

      HttpURLConnection conn = getConnection(requestData.url, requestData.method);
      
      try {
        
        // The list must hold an even count, since each pass takes two entries as name and value.
        for(Iterator<String> it = requestData.headers.iterator(); it.hasNext();)
        {
          String key = it.next();
          String value = it.next();
          conn.setRequestProperty(key, value);
        }
        
        // Starts the query
        context.dispatchStatusEventAsync("log.info", "Starts the query");
        conn.connect();
        if (conn.getDoOutput()) {
          out = conn.getOutputStream();
          writeStream(out, requestData.data);
        }
        context.dispatchStatusEventAsync("log.info", "data sent");
        
        // getResponseCode reads the status first, so an error status is read from the error stream
        // rather than through getInputStream.
        int status = conn.getResponseCode();
        
        context.dispatchStatusEventAsync("log.info", "response status=" + status);
        
        // An error body is returned like any other, so it arrives as onResult with only a
        // log.error event to mark it; for example, a 404 page's text comes back as the result.
        if(status >= 400)
        {
          context.dispatchStatusEventAsync("log.info", "get input stream");
          err = conn.getErrorStream();

          // An error status without a body has no error stream.
          String errorMsg = err != null ? readIt(err, conn) : "";
          context.dispatchStatusEventAsync("log.error", "message=" + errorMsg);
          return errorMsg;          
        }
        
        context.dispatchStatusEventAsync("log.info", "get input stream");
        in = conn.getInputStream();

        // Convert the InputStream into a string
        context.dispatchStatusEventAsync("log.info", "Convert the InputStream into a string");
        return readIt(in, conn);

      } finally {
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
        if (err != null) {
          err.close();
        }
      }
    }
    
    /**
     * A connection found in connections is returned as it is, without the setup below.
     */
    private HttpURLConnection getConnection(String uri, String method) throws IOException
    {
      HttpURLConnection conn = connections.get(uri);
      
      if(conn == null)
      {
        URL url = new URL(uri);
        conn = (HttpURLConnection) url.openConnection();
        
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Asks the server to keep the connection open and to gzip the body; readIt checks
        // Content-Encoding and unzips it.
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestMethod(method);
        // A GET sends no body: with output on, the connection would send it as a POST.
        conn.setDoOutput(!"GET".equals(method));
        conn.setDoInput(true);
        if (conn.getDoOutput()) {
          // Chunk length 0 picks the default chunk size, so the body is streamed without a
          // Content-Length.
          conn.setChunkedStreamingMode(0);
        }
      }
      
      return conn;
    }
    
    private void writeStream(OutputStream out, String data) throws IOException {
      
      // The string is sent as UTF-8 bytes, whatever Content-Type header was passed in.
      out.write(data.getBytes(CHARSET));
    }
    

    /**
     * Text is decoded in the charset that Content-Type names, or in UTF-8 when it names none;
     * without a Content-Type an empty string is returned. Read errors are passed on.
     */
    public String readIt(InputStream stream, HttpURLConnection conn) throws IOException {

      StringBuilder result = new StringBuilder(); 

      try {

        String type = conn.getHeaderField("Content-Type");
        String charset = null;
        if (type != null) {
          charset = CHARSET;
          // Worked case: "text/html; charset=ISO-8859-1" loses its spaces, splits into text/html
          // and charset=ISO-8859-1, and yields ISO-8859-1; "application/json" has no charset part,
          // so UTF-8 stays. The prefix match is case-sensitive.
          for (String param : type.replace(" ", "").split(";")) {
           if (param.startsWith("charset=")) {
               charset = param.split("=", 2)[1];
               break;
           }
          }
        }
        
        if(charset != null)
        {
          Reader reader;
          // A gzip body is unzipped before it is decoded.
          if ("gzip".equals(conn.getContentEncoding()))
          {
            reader = new InputStreamReader(new GZIPInputStream(stream), charset);
          } else 
          {  
            reader = new InputStreamReader(stream, charset);
          }
          
          BufferedReader in = new BufferedReader(reader);
          char[] buffer = new char[1024];
          int count;
          while ((count = in.read(buffer)) != -1)
          {
            result.append(buffer, 0, count);
          }
        } else {
          // The stream is left unread here and the empty builder is returned.
          Log.e(NetworkExtension.TAG, "RequestFunction::readIt recieved binary data");
        }
      } 
      catch (IOException e) {
        Log.e(NetworkExtension.TAG, "RequestFunction::readIt " + e);
        throw e;
      }

      return result.toString();
    }
  }
  
  private NetworkExtensionContext context;
  private int id = 0;
  private Map<String, HttpURLConnection> connections = new HashMap<>();

  @Override
  public FREObject call(FREContext context, FREObject[] args) {
  
    // Set on every call; background tasks of earlier calls read this same field, so they report
    // through the latest context.
    this.context = (NetworkExtensionContext) context;
    FREObject response = null;

    Log.i(NetworkExtension.TAG, "RequestFunction::call args=" + args.toString());
    
    ConnectivityManager connMgr = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    context.dispatchStatusEventAsync("log.info", "connMgr " + connMgr);
    
    try {
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      context.dispatchStatusEventAsync("log.info", " networkInfo=" + networkInfo);
      
      // With no connected active network the call sends onError and starts nothing, but still
      // returns a counter value.
      if (networkInfo != null && networkInfo.isConnected()) 
      {
        String url = args[0].getAsString();
        String dataRequest = args[1].getAsString();
        String method = args[2].getAsString();
  
        Log.i(NetworkExtension.TAG, "RequestFunction::call " + " url=" + url + " data=" + dataRequest + " method=" + method + " args.length=" + args.length);
        
        List<String> headers = new ArrayList<String>();
        // Arguments from index 3 on are header tokens, in name, value order.
        for(int i = 3; i < args.length; i++)
        {
          headers.add(args[i].getAsString());
        }
        // A new task is built each time because an AsyncTask can run only once; AsyncTask expects
        // execute to be called on the UI thread.
        new DownloadWebpageTask().execute(new RequestData(url, dataRequest, method.toUpperCase(), headers,
            networkInfo));
        
      } else {
        context.dispatchStatusEventAsync("onError", "network is not available");
      }

    } catch (FRETypeMismatchException | FREInvalidObjectException | FREWrongThreadException e) {
      context.dispatchStatusEventAsync("onError", "RequestFunction::call" + e.toString());
      Log.e(NetworkExtension.TAG, "RequestFunction::call " + e);
    }
    
    try {
      // Returned at once; it is not part of the onResult or onError events.
      response = FREObject.newObject(id++);

    } catch (FREWrongThreadException e) {
      e.printStackTrace();
    }
    
    return response;
  }
}
