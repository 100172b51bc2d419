/*
 * Starts an HTTP request from ActionScript arguments and reports the outcome through status events
 * rather than through the return value. call checks that an active network is connected, collects
 * url, body, method and name/value header pairs into a RequestData, and queues sendRequest on
 * AsyncTask's executor. sendRequest opens the connection, writes the body for non-GET methods and
 * hands the response stream to readIt. The context field is set by every call and read by the
 * background work, so a later call replaces the context an earlier request reports to.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the whole response on a background thread, as the network may not be used on the calling
 * (main) thread, and dispatches the body as onResult.
 */
public class RequestFunction implements FREFunction {
  
  /**
   * Values copied from the call arguments; headers alternate name, value, name, value.
   */
  private class RequestData {
    private String url;
    private String data;
    private String method;
    private List<String> headers;

    public RequestData(String url, String data, String method, List<String> headers) {
      super();
      this.url = url;
      this.data = data;
      this.method = method;
      this.headers = headers;
    }    
  }
  
	private class DownloadWebpageTask extends AsyncTask<RequestData, Void, String> {

		@Override
		protected String doInBackground(RequestData... requests) {
		  context.dispatchStatusEventAsync("log.info", "doInBackground urls=" + requests);
			try {
				return downloadUrl(requests[0]);
			} catch (IOException e) {
				context.dispatchStatusEventAsync("onError", e.toString());
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		@Override
		protected void onPostExecute(String result) {
		  context.dispatchStatusEventAsync("onResult", result);
		}

		private String downloadUrl(RequestData requestData) throws IOException {
		  context.dispatchStatusEventAsync("log.info", "downloadUrl urls=" + requestData.url);
			InputStream in = null;
			OutputStream out = null;

			URL url = new URL(requestData.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			try {
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod(requestData.method);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setChunkedStreamingMode(0);
				
				for(Iterator<String> it = requestData.headers.iterator(); it.hasNext();)
				{
				  conn.setRequestProperty(it.next(), it.next());
				}
				
				// Starts the query
				context.dispatchStatusEventAsync("log.info", "Starts the query");
				conn.connect();
				out = conn.getOutputStream();
				writeStream(out, requestData.data);
				
				in = conn.getInputStream();

				// Convert the InputStream into a string
				context.dispatchStatusEventAsync("log.info", "Convert the InputStream into a string");
				return readIt(in);

			} finally {
				conn.disconnect();
				if (out != null) {
          out.close();
        }
				if (in != null) {
					in.close();
				}
			}
		}
		
		private void writeStream(OutputStream out, String data) throws IOException {
		  Writer writer = new OutputStreamWriter(out, CHARSET);
		  writer.write(data);
		}
		

		public String readIt(InputStream stream) {
			String res = null;

			try {
				Reader reader = new InputStreamReader(stream, CHARSET);
				char[] buffer = new char[1024];
				reader.read(buffer);
				res = new String(buffer);
				context.dispatchStatusEventAsync("log.info", "result string=" + res);

			} catch (IOException e) {
				Log.e(NetworkExtension.TAG, "RequestFunction::readIt " + e);
			}

			return res;
		}
	}
	
	/**
	 * Replaced on each call; sendRequest and readIt dispatch their events through whichever
	 * context was set last.
	 */
	private NetworkExtensionContext context;
	/**
	 * Counts calls, starting at 0; it is bumped even when no request is started, and the events do
	 * not include it.
	 */
	private int id = 0;
	/**
	 * Encodes the request body and decodes the response.
	 */
	public static final String CHARSET = "UTF-8";


	@Override
	public FREObject call(FREContext context, FREObject[] args) {
	  
		// The cast relies on the context being the one NetworkExtension.createContext builds.
		this.context = (NetworkExtensionContext) context;
		FREObject response = null;

		Log.i(NetworkExtension.TAG, "RequestFunction::call args=" + args.toString());
		
    ConnectivityManager connMgr = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    context.dispatchStatusEventAsync("log.info", "connMgr " + connMgr);
    
    try {
      // No active network, or one not yet connected, ends the call with an onError event and no
      // request.
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      context.dispatchStatusEventAsync("log.info", " networkInfo=" + networkInfo);
      
      if (networkInfo != null && networkInfo.isConnected()) 
      {
        // Arguments are positional: 0 is the URL, 1 the body, 2 the method; a non-string argument
        // raises FRETypeMismatchException, which is reported as onError.
        String url = args[0].getAsString();
        String dataRequest = args[1].getAsString();
        String method = args[2].getAsString();
  
        Log.i(NetworkExtension.TAG, "RequestFunction::call " + " url=" + url + " data=" + dataRequest + " method=" + method + " args.length=" + args.length);
        
        List<String> headers = new ArrayList<String>();
        // Everything after the method is a header token; for example args of url, body, "post",
        // "Accept", "text/plain" give headers [Accept, text/plain] and method POST.
        for(int i = 3; i < args.length; i++)
        {
          headers.add(args[i].getAsString());
        }
        final RequestData requestData = new RequestData(url, dataRequest, method.toUpperCase(), headers);
        // AsyncTask.execute(Runnable) runs the lambda on AsyncTask's default serial executor, so
        // the network work leaves the calling thread and requests from several calls run one after
        // another.
        AsyncTask.execute(() -> {
          try {
            // Any IOException here, including the one getInputStream throws for an HTTP error
            // status, becomes an onError event instead of onResult.
            String result = sendRequest(requestData);

            context.dispatchStatusEventAsync("onResult", result);
          } catch (IOException e) {
            context.dispatchStatusEventAsync("onError", "RequestFunction::call" + e.toString());
            Log.e(NetworkExtension.TAG, "RequestFunction::call " + e);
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
		  // The counter value goes back at once, before the background request ends; a null return
		  // means the int could not be wrapped on this thread.
		  response = FREObject.newObject(id++);

		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
  /**
   * Sends the request with its method; a GET sends no body, as with output on the connection would
   * send it as a POST.
   */
  private String sendRequest(RequestData requestData) throws IOException {
    InputStream in = null;
    OutputStream out = null;

    context.dispatchStatusEventAsync("log.info", "RequestFunction::sendRequest prepare connection");
    URL url = new URL(requestData.url);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    
    try {
      conn.setRequestMethod(requestData.method);
      // Because call upper-cases the method, "get" also turns output off.
      conn.setDoOutput(!"GET".equals(requestData.method));
      
      // Headers are consumed two at a time as name and value, so the list needs an even count.
      for(Iterator<String> it = requestData.headers.iterator(); it.hasNext();)
      {
        conn.setRequestProperty(it.next(), it.next());
      }
      
      if (conn.getDoOutput()) {
        out = conn.getOutputStream();
        context.dispatchStatusEventAsync("log.info", "RequestFunction::sendRequest " + "write stream");
        // The body string is written as UTF-8 bytes.
        out.write(requestData.data.getBytes(CHARSET));
      }
      
      // Read the response.
      context.dispatchStatusEventAsync("log.info", "RequestFunction::sendRequest " + "read stream");
      in = conn.getInputStream();
      
      // Convert the InputStream into a string
      context.dispatchStatusEventAsync("log.info", "Convert the InputStream into a string");
      // readIt reads the stream to its end; the finally block closes both streams whether it
      // returns or throws.
      return readIt(in);

    } finally {
      if (out != null) {
        out.close();
      }
      if (in != null) {
        in.close();
      }
    }
  }
	

	/**
	 * Reads to end of stream in 1024-char chunks. An IOException is logged and passed on.
	 */
	public String readIt(InputStream stream) throws IOException {
		String res = null;

		try {
			Reader reader = new InputStreamReader(stream, CHARSET);
			char[] buffer = new char[1024];
			StringBuilder builder = new StringBuilder();
			int count;
			// read returns up to 1024 chars at a time and -1 at the end; a 2500-char body might
			// arrive as 1024, 1024 and 452, and only the count read is appended.
			while ((count = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, count);
			}
			res = builder.toString();
			// The whole body is also sent as a log.info event before it is returned.
			context.dispatchStatusEventAsync("log.info", "result string=" + res);

		} catch (IOException e) {
			Log.e(NetworkExtension.TAG, "RequestFunction::readIt " + e);
			throw e;
		}

		return res;
	}
}
