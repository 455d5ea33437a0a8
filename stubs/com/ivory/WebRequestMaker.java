// Stand-in for the ivory service library's WebRequestMaker: HTTP GET (params in the query string) and POST (params as
// a form body) with Apache httpclient.
package com.ivory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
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

	public HttpResponse get(String url, Map<String, String> headers, Map<String, String> params, String encoding) {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				query.append(query.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(p.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), encoding));
			}
			return execute(new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query), headers);
		} catch (IOException e) {
			throw new Exceptions.ServiceException(e);
		}
	}

	/** The params go as an url-encoded form body, so they stay out of the URL. */
	public HttpResponse post(String url, Map<String, String> headers, Map<String, String> params, String encoding) {
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> p : params.entrySet()) {
				form.add(new BasicNameValuePair(p.getKey(), p.getValue() == null ? "" : p.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, encoding));
			return execute(post, headers);
		} catch (IOException e) {
			throw new Exceptions.ServiceException(e);
		}
	}

	/**
	 * The body is read into memory before returning, so the connection goes back to the pool
	 * whether or not the caller reads it. get and post turn IO errors into a ServiceException.
	 */
	private HttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
		for (Map.Entry<String, String> h : headers.entrySet()) {
			request.setHeader(h.getKey(), h.getValue());
		}
		CloseableHttpResponse response = CLIENT.execute(request);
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
	}
}
