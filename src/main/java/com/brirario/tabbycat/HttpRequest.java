/*
 * Runs HTTP GET or POST requests on GameActivity.threadPool for native code and returns the
 * response body on the main thread. createRequest registers each task in taskMap under an
 * increasing id and submits it. run performs the request in doInBackground and reads the body in
 * onPostExecute. The task then queues itself through postAsyncEvent, so handleAsync can pass thiz
 * and the bytes to GameActivity.haxeOnHttpResponse. closeRequest zeroes thiz, cancels the future
 * and drops the map entry; hasClosed checks for either, so a closed task stops reading and
 * delivers nothing.
 */
package com.brirario.tabbycat;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest implements Runnable, AsyncEvent {
	static final private String TAG = "HttpRequest";

	int id;
	String url;
	String postParams;
	byte[] bytes;
	byte[] result;
	/**
	 * Handle supplied by native code and handed back with the response; 0 marks the task as
	 * closed.
	 */
	int thiz; //this
	Future future;


	static ConcurrentHashMap<Integer,HttpRequest> taskMap = new ConcurrentHashMap<Integer,HttpRequest>();
	static volatile int taskCounter = 0;
	static String UA = null;
	static HttpParams httpParams = null;

	public static int createRequest( int thiz, String url, String postParams, byte[] bytes ){

		HttpRequest task = new HttpRequest();
		task.thiz = thiz;
		// Ids come from this counter, which is incremented once per request.
		task.id = taskCounter++;
		task.url = url;
		task.postParams = postParams;
		task.bytes = bytes;
		Log.i("LOG","url: "+url );
		if(bytes!=null) {
			Log.i("LOG","Bytes len: "+bytes.length);
		}else {
			Log.i("LOG","Bytes null");
		}

		taskMap.put( task.id, task );
		task.future = GameActivity.threadPool.submit( task );

		return task.id;
	}


	public static void closeRequest( int id ){
		final HttpRequest task = taskMap.get(id);
		if (task!=null) {
			// Zeroing thiz makes a read loop that is still running stop, and makes handleAsync
			// skip the callback.
			task.thiz = 0; //kill if someone holds a reference to this
			try {
				if (task.future != null && !task.future.isCancelled()) {
					task.future.cancel(true); //interrupt the task
				}
			}catch (Exception x){

			}
			taskMap.remove(id); //release the task
		}

	}

	boolean hasClosed(){
		return thiz == 0 || !taskMap.containsKey(this.id);
	}

	protected void onPostExecute(HttpResponse response) {

		if (hasClosed()){ //the task has been closed from outside
			return;
		}

		if(response != null) {

			Log.i(TAG, "Response code for url: " + url + " " + response.getStatusLine() ) ;

			try {
				InputStream is = response.getEntity().getContent();
				// getContentLength returns -1 when the length is unknown, for example with a
				// chunked response. In that case the else branch collects the body in 512-byte
				// reads.
				int lenInt = (int)response.getEntity().getContentLength();
				if (lenInt > 0) {
					result = new byte[lenInt];

					lenInt = 0;
					// Checking thiz lets closeRequest end a long read early; result may then be
					// only partly filled.
					while ( lenInt < result.length && thiz != 0) {
						int r = is.read(result, lenInt, result.length - lenInt);
						if (r < 0) {
							break;
						}
						lenInt += r;
					}
				}else{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					while((lenInt = is.read(buffer)) > 0) {
						bos.write(buffer,0,lenInt);
					}
					result = bos.toByteArray();
				}
			} catch (Exception x) {
				System.out.println(x.getMessage());
				x.printStackTrace();
				// On a read error the callback still fires, with a null result.
				result = null;
			}
		}else{
			Log.i(TAG, "Response is null for url:" + url);

		}
		//lets call the main thread
		if (!hasClosed()) //there is a chance we have closed, while waiting for the io
			GameActivity.I.postAsyncEvent(this);
	}

	static String getUserAgent(){
		if (UA == null){
			try{
				// Built once and cached; if building throws, UA stays null and is tried again on
				// the next call.
				UA = "android|" + System.getProperty("os.version") + "|" + 1100 + "|" + Build.CPU_ABI + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
			}catch(Exception x){

			}
		}

		return UA;
	}

	static HttpParams getHttpParams(){
		if (httpParams == null){
			httpParams = new BasicHttpParams();
			// Allows 8000 ms to connect and 15000 ms between reads on the socket.
			HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
		}
		return httpParams;
	}

	private static final String encodeURL(String url) {
		// Only whitespace is encoded, and each run of it becomes one %20: "a b  c" turns into
		// "a%20b%20c".
		return url.replaceAll("\\s+", "%20");
	}

	protected HttpResponse doInBackground() {

		HttpResponse result = null;

		String encodedURL = encodeURL(url);
		Log.i(TAG, "Encoded URL, " + encodedURL);

		try {
			Log.i(TAG, "Going to start Http request");

			HttpRequestBase req;

			// GET is used only when there is neither form data nor binary data.
			if(postParams == null && bytes == null) {
				Log.i(TAG, "Debug1");
				req = new HttpGet( encodedURL );
				Log.i(TAG, "Debug2");
			}else {
				req = new HttpPost( encodedURL );
				Log.i(TAG, "Debug2.5");
				try {


					// Binary data takes priority; when bytes is set, postParams is ignored.
					if (bytes != null) { //check if it contains binary data

						Log.i(TAG, "setting byte array entity:"+bytes.length);
						Log.i(TAG, "new cont type"+bytes.length);
						MultipartEntityBuilder ent = MultipartEntityBuilder.create();

						ent.addBinaryBody("photo", bytes, ContentType.create("image/jpeg"), "photo.jpeg");

						((HttpPost) req).setEntity(ent.build());
					} else {
						Log.i(TAG, "setting pair entity");

						// The dummy URI prefix lets URLEncodedUtils parse postParams as a query
						// string. For example, "a=1&b=x%20y" becomes the pairs (a,"1") and (b,"x
						// y"), which are then re-encoded as the form body.
						List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(new URI("http://a?" + postParams), "utf-8");
						((HttpPost)req).setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8" ));
					}
				} catch (Exception x) {
					System.out.println(x.getMessage());
					x.printStackTrace();
					// If building the entity fails, the POST is still sent without a body.
					Log.e(TAG, "An exception occurred", x);
				}
			}
			Log.i(TAG, "Debug3");
			DefaultHttpClient client= new DefaultHttpClient(getHttpParams());
			Log.i(TAG, "Debug4");
			try {
				Log.i(TAG, "Debug5");

				Log.i(TAG, "Debug6");
				req.setHeader( "User-Agent", getUserAgent() );
				Log.i(TAG, "Debug7");
				Log.i(TAG, "Executing HttpRequest..." + url);
				result = client.execute(req);
				Log.i(TAG, "Executed HttpRequest");
			} catch (Exception e) {
				Log.e(TAG, "Error occurred while executing http request", e);
				result = null;

			}

		}catch (Exception x){
			Log.e(TAG, "Uncaught exception while executing http request", x);
			result = null;
		}

		return result;
	}

	@Override
	public void run() {
		Log.i(TAG,"Running HttpRunnable");
		HttpResponse result = doInBackground();

		// A null response skips onPostExecute and is posted directly; handleAsync then delivers a
		// null result unless the task was closed.
		if(result != null){
			Log.i(TAG,"Response is not null");
			onPostExecute( result );
		}else{
			Log.i(TAG,"Response is null");
			//lets call the main thread
			GameActivity.I.postAsyncEvent(this);
		}

	}

	@Override
	public void handleAsync() {
		if (!hasClosed())
			GameActivity.haxeOnHttpResponse(thiz, result);

	}
}
