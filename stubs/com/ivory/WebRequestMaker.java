// Stand-in for the ivory service library's WebRequestMaker: HTTP GET with Apache httpclient, params in the query string.
package com.ivory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class WebRequestMaker {
	/**
	 * Plain http only: the default TLS setup needs org.apache.http.conn.ssl classes that
	 * android-all shadows with older ones under Robolectric (NoSuchFieldError INSTANCE).
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	/**
	 * The body is read into memory before returning, so the connection goes back to the pool
	 * whether or not the caller reads it. IO errors become a ServiceException.
	 */
	public HttpResponse get(String url, Map<String, String> headers, Map<String, String> params, String encoding) {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				query.append(query.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(p.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), encoding));
			}
			HttpGet get = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				get.setHeader(h.getKey(), h.getValue());
			}
			CloseableHttpResponse response = CLIENT.execute(get);
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					ByteArrayEntity copy = new ByteArrayEntity(EntityUtils.toByteArray(entity));
					copy.setContentType(entity.getContentType());
					response.setEntity(copy);
				}
			} finally {
				response.close();
			}
			return response;
		} catch (IOException e) {
			throw new Exceptions.ServiceException(e);
		}
	}
}
