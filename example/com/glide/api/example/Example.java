/*
 * Drives the client against a server named on the command line. It impersonates alice with a read
 * scope, then sends an authenticated GET with a query and an authenticated POST with a Note body,
 * printing each Echo answer. It then asks for a scope alice may lack and prints the missing scopes
 * and the request URL. Finally it stops impersonating and prints the status and body of any
 * ApiException the last GET raises.
 */
package com.glide.api.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.auth0.jwt.algorithms.Algorithm;
import com.glide.api.sdk.GlideApiClient;
import com.glide.api.sdk.IGlideApiClient;
import com.glide.api.sdk.IImperonsationResponse;
import com.glide.api.sdk.client.HttpClient.QueryParams;
import com.glide.api.sdk.exceptions.ApiException;
import com.glide.api.sdk.models.requests.RequestModel;
import com.glide.api.sdk.models.responses.ResponseModel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A caller of the library. Args: the server's address (host:port), the client key, the signing secret.
 */
public class Example {

	@Getter
	@ToString
	public static class Echo extends ResponseModel {
		private String sub;
		private String method;
		private String path;
		private String host;
		private Map<String, String> query;
		private Map<String, Object> body;
	}

	@AllArgsConstructor
	public static class Note extends RequestModel {
		private String text;
	}

	public static void main(String[] args) throws ApiException {
		String secret = args[2];
		// The host name is sent in the Host header while the connection goes to args[0], and base
		// path "/" leaves request paths unprefixed.
		GlideApiClient.Options options = new GlideApiClient.Options("http", "api.glide.com", args[0], "/", null);
		IGlideApiClient client = new GlideApiClient(args[1], () -> Algorithm.HMAC256(secret), options);

		System.out.println("impersonating alice: " + client.startImpersonating("alice", new String[] { "transactions:read" }).isOk());
		System.out.println(client.getWithAuth(Echo.class, "/transactions", QueryParams.make(Collections.singletonMap("limit", "10"))));
		System.out.println(client.postWithAuth(Echo.class, "/users", new Note("hello from the example")));

		// A refused grant comes back as an answer rather than as an exception.
		IImperonsationResponse refused = client.startImpersonating("alice", new String[] { "users:delete" });
		System.out.println("missing scopes: " + Arrays.toString(refused.getMissingScopes()) + ", request them at " + refused.getRequestScopesUrl());

		client.stopImpersonating();
		try {
			client.getWithAuth(Echo.class, "/transactions");
		} catch (ApiException err) {
			System.out.println("refused: status " + err.getStatusCode() + ", body " + err.getBody());
		}
	}
}
