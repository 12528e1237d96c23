/*
 * Creates Apache HTTP clients with fixed settings through one shared static instance.
 */
package com.lantemex;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * net工具工厂
 */
public class HttpClientFactory {

	private static HttpClientFactory factory = new HttpClientFactory();

	/**
	 * 创建默认client
	 * 
	 * @return 默认client
	 */
	public static DefaultHttpClient newClient() {
		// The timeout is in milliseconds: up to 10 seconds to connect and 10 seconds waiting on
		// each socket read.
		return factory.createClient(10000);
	}

	private DefaultHttpClient createClient(int timeout) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		return new DefaultHttpClient(httpParams);
	}

}
