package com.glide.api.sdk.exceptions;

import com.glide.api.sdk.client.HttpClient.Headers;

import lombok.Getter;

/**
 * A request that the API refused, or that failed before an answer came (status code 0).
 */
@Getter
public class ApiException extends Exception {

	private final String error;
	private final int statusCode;
	private final String body;
	private final Headers headers;

	public ApiException(String error, int statusCode, String body, Headers headers) {
		// The message reads e.g. "Unauthorized (status 401)"; status 0 means no answer arrived.
		super(String.format("%s (status %d)", error, statusCode));
		this.error = error;
		this.statusCode = statusCode;
		this.body = body;
		this.headers = headers;
	}

	/**
	 * Always throws; it never returns normally.
	 */
	public static void throwException(String error, int statusCode, String body, Headers headers) throws ApiException {
		throw new ApiException(error, statusCode, body, headers);
	}
}
