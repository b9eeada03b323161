/*
 * Sends one request per call through an Apache client that the instance shares, and reports the
 * outcome as a Response instead of throwing. request appends each query parameter to the url and
 * adds the headers. When the payload is not null it attaches it as a UTF-8 entity of the given
 * content type. It then copies the response headers and the body, which is null when the answer
 * has no entity. A non-2xx answer gets the status line's reason phrase as error, and an I/O or URI
 * failure gives status 0, the exception text as error, and null body and headers.
 */
package com.glide.api.sdk.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Sends requests over Apache HttpClient, which keeps a Host header as the caller gives it.
 */
public class HttpClient {

	private final CloseableHttpClient client = HttpClients.createDefault();

	public static class Headers extends HashMap<String, String> {

		private Headers(Map<String, String> values) {
			super(values);
		}

		public static Headers make(Map<String, String> values) {
			return new Headers(values);
		}
	}

	public static class QueryParams extends HashMap<String, String> {

		private QueryParams(Map<String, String> values) {
			super(values);
		}

		public static QueryParams make(Map<String, String> values) {
			return new QueryParams(values);
		}
	}

	@Data
	@AllArgsConstructor
	public static class Response {

		private int statusCode;
		private String body;
		private String error;
		private Headers headers;

		/**
		 * 200 to 299 inclusive, so a 204 with a null body counts as OK and status 0 does not.
		 */
		public boolean isOk() {
			return this.statusCode >= 200 && this.statusCode < 300;
		}
	}

	public Response request(String url, String method, Headers headers, QueryParams qParams, String payload, String contentType) {
		try {
			URIBuilder uri = new URIBuilder(url);
			if(qParams != null)
				qParams.forEach(uri::addParameter);

			RequestBuilder request = RequestBuilder.create(method).setUri(uri.build());
			if(headers != null)
				headers.forEach(request::addHeader);
			if(payload != null)
				request.setEntity(new StringEntity(payload, ContentType.create(contentType, StandardCharsets.UTF_8)));

			// Closing the response releases the connection, so the body has to be read inside this
			// block.
			try(CloseableHttpResponse response = this.client.execute(request.build())) {
				Headers responseHeaders = new Headers(new HashMap<>());
				// A header name that appears more than once keeps only its last value.
				for(Header header : response.getAllHeaders())
					responseHeaders.put(header.getName(), header.getValue());

				String body = (response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null);
				Response answer = new Response(response.getStatusLine().getStatusCode(), body, null, responseHeaders);
				if(!answer.isOk())
					answer.setError(response.getStatusLine().getReasonPhrase());

				return answer;
			}
		} catch (IOException | URISyntaxException err) {
			return new Response(0, null, err.toString(), null);
		}
	}
}
