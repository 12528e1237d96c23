/*
 * Sends one HTTP GET to an impression URL on a background thread. It treats only status 200 as
 * success and shuts the client's connection manager down afterwards, so each client serves a
 * single request. The result is handed to the listener in onPostExecute.
 */
package com.lantemex;

import android.os.AsyncTask;

import com.lantemex.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;

class ImpressionLoadTask extends AsyncTask<Object, Object, Object> {

	private ImpressionListener listener = null;
	private HttpClient client = null;

	public ImpressionLoadTask(ImpressionListener listener, HttpClient client){
		this.listener = listener;
		this.client = client;
	}

	public interface ImpressionListener {
		public void onSuccess();
		public void onFailure();
	}

	public Boolean sendImpression(String... params){
		Boolean result = false;
		try{
			// Any exception, including a missing URL or an already-cleared client, is logged and
			// yields false.
			HttpResponse response = client.execute(new HttpGet(params[0]));
			result = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		}
		catch (Exception ex) {
			Logger.report(Logger.LogLevel.ERROR,"Impression URL destination could not be reached: ","ImpressionLoadTask", ex,"URL",params[0]);
		}
		finally{
			if( client != null ){
				ClientConnectionManager connManager = client.getConnectionManager();
				if( connManager != null )
					connManager.shutdown();

				// Cleared after shutdown, so a second call on this task fails inside the try and
				// returns false.
				client = null;
			}
		}
		return result;
	}

	public void notifyListener(Boolean result) {
		super.onPostExecute(result);
		// Listener exceptions are logged as warnings instead of escaping onPostExecute.
		try {
			if(  result )
				this.listener.onSuccess();
			else
				this.listener.onFailure();
		} catch( Exception exception ) {
			Logger.log(Logger.LogLevel.WARN,"Impression result fetched but Caller could not be reached: "+exception.toString());
		}    	
	}

	@Override
	public Object doInBackground(Object[] params) {
		// Only the first parameter is used, and it must be a String URL.
		return this.sendImpression((String) params[0]);
	}

	@Override
	public void onPostExecute(Object result) {
		this.notifyListener((Boolean) result);
	}

}
