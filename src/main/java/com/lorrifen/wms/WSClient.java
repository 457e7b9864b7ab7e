/*
 * Blocking HTTP client that sends JSON POSTs and GETs and returns the status and body as a
 * Response, or null on any exception. The CloseableHttpClient built in the constructor is reused
 * by every call. Each request uses HTTP/1.0 with Connection: close, so a connection is not kept
 * open for the next call. Only a 3000 ms connect timeout is set, so the other timeouts keep the
 * library defaults.
 */
package com.lorrifen.wms;

import com.wowza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class WSClient {

	/**
	 * Returned for any HTTP status the server sends, not only 200. Callers check the status field
	 * themselves.
	 */
	public class Response {
		public int status;
		public String body;

		public Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	CloseableHttpClient httpclient;

	public WSClient() {
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(3000)
				.build();
		this.httpclient = HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfig)
				.disableContentCompression()
				.build();
	}
	/**
	 * Sends the body as application/json and returns the status and the body, decoded as UTF-8.
	 * Any exception closes the response quietly, is logged, and makes the method return null.
	 */
	public WSClient.Response post(String url, String body) {
		CloseableHttpResponse response = null;
		try {
			HttpPost request = new HttpPost(url);
			request.setHeader("Connection", "close");
			request.setEntity(new StringEntity(body, ContentType.create("application/json")));
			request.setProtocolVersion(HttpVersion.HTTP_1_0);
			response = this.httpclient.execute(request);
			WMSLoggerFactory.getLogger(null).info("send post request ["+ url +"] " + body);
			HttpEntity entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();

			InputStream contentStream = entity.getContent();
			// The long length is cast to int. A zero length leaves the body as "".
			int contentLength = (int) entity.getContentLength();
			WMSLoggerFactory.getLogger(null).info("===content-length is" + contentLength);

			String content = "";
			if (contentLength != 0) {
				// The body is read to its end, whether its length is given or unknown (-1).
				content = new String(contentStream.readAllBytes(), "utf-8");
			}
			WMSLoggerFactory.getLogger(null).info("get post response [" + status + "] " + content);
			// Consuming the entity before closing releases its stream. The catch block closes the
			// response if a step before this one fails.
			EntityUtils.consume(entity);
			response.close();

			return new WSClient.Response(status, content);

		} catch (Exception e) {
			HttpClientUtils.closeQuietly(response);
			WMSLoggerFactory.getLogger(null).error("post exception: ", e);
			return null;
		}
	}
	/**
	 * Like post, but when the entity reports an unknown length (-1) it falls back to the
	 * Content-Length header. For example, a header of "0" leaves the body as "". A header value
	 * that does not parse throws NumberFormatException, which is caught and makes the method
	 * return null.
	 */
	public WSClient.Response get(String url) {
		CloseableHttpResponse response = null;
		try {
			HttpGet request = new HttpGet(url);
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Connection", "close");
			request.setProtocolVersion(HttpVersion.HTTP_1_0);
			response = this.httpclient.execute(request);
			WMSLoggerFactory.getLogger(null).info("send get request ["+ url +"] ");
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream contentStream = entity.getContent();
			int contentLength = (int) entity.getContentLength();
			if (contentLength == -1) {
				Header contentLengthHeader = response.getFirstHeader("Content-Length");
				if (contentLengthHeader != null) {
					contentLength = Integer.parseInt(contentLengthHeader.getValue());
				}
			}
			String content = "";
			if (contentLength != 0) {
				content = new String(contentStream.readAllBytes(), "utf-8");
			}
			WMSLoggerFactory.getLogger(null).info("get post response [" + status + "] " + content);
			EntityUtils.consume(entity);
			response.close();

			return new WSClient.Response(status, content);
		} catch (Exception e) {
			HttpClientUtils.closeQuietly(response);
			WMSLoggerFactory.getLogger(null).error("get url ", e);
			return null;
		}
	}
}
