/*
 * Exercises GlideApiClient over HTTP against a GlideApiServerStub on loopback. The server verifies
 * grants signed with HMAC-256 over test-secret with issuer test-client, and grants alice only
 * transactions:read. One server with 3600-second tokens is shared through @BeforeAll and
 * @AfterAll, while the expiry and failure tests start and stop their own. Each test builds a fresh
 * client with client() and checks what the server received through the Echo answers it sends back.
 */
package com.glide.api.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.algorithms.Algorithm;
import com.glide.api.example.Example.Echo;
import com.glide.api.example.Example.Note;
import com.glide.api.sdk.client.HttpClient.QueryParams;
import com.glide.api.sdk.client.OAuthJwtGenerator;
import com.glide.api.sdk.exceptions.ApiException;
import com.glide.api.sdk.models.requests.JwtOauth;
import com.glide.api.sdk.models.responses.EmptyResponse;
import com.glide.api.sdk.models.responses.JwtOauthAccessToken;
import com.glide.api.sdk.resources.IUsersResource;
import com.glide.api.sdk.resources.TransactionsResource;
import com.glide.api.sdk.resources.UsersResource;
import com.glide.api.sdk.security.KeySet;
import com.glide.api.stub.GlideApiServerStub;

class GlideApiClientTest {

	static final String CLIENT_KEY = "test-client";
	static final KeySet KEY_SET = () -> Algorithm.HMAC256("test-secret");
	static final String[] READ = { "transactions:read" };
	static GlideApiServerStub stub;

	@BeforeAll
	static void startStub() throws Exception {
		stub = startStub(3600);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	/**
	 * Port 0 lets the system choose a free loopback port, which getPort reads back; only alice has
	 * a grant, transactions:read.
	 */
	static GlideApiServerStub startStub(int tokenLifetimeSeconds) throws Exception {
		Map<String, Set<String>> grantedScopes = new HashMap<>();
		grantedScopes.put("alice", new HashSet<>(Collections.singletonList("transactions:read")));
		return new GlideApiServerStub(0, CLIENT_KEY, "test-secret", tokenLifetimeSeconds, grantedScopes);
	}

	static IGlideApiClient client(GlideApiServerStub server) {
		// api.example.test is only sent as the Host header while the connection goes to the
		// server's port, and base path v1 becomes the /v1 prefix.
		return new GlideApiClient(CLIENT_KEY, KEY_SET, new GlideApiClient.Options("http", "api.example.test", "localhost:" + server.getPort(), "v1", null));
	}

	@Test
	void requestsGoToUrlAndBasePathNamingTheHost() throws Exception {
		IGlideApiClient client = client(stub);
		// With no scopes asked for, none can be missing, so the server issues a token.
		client.startImpersonating("alice");
		Echo echo = (Echo) client.getWithAuth(Echo.class, "/transactions", QueryParams.make(Collections.singletonMap("page", "1")));
		assertEquals("/v1/transactions", echo.getPath());
		assertEquals("api.example.test", echo.getHost());

		// Without a URL the host is dialled, and the base path falls back to "/"
		String address = "localhost:" + stub.getPort();
		client = new GlideApiClient(CLIENT_KEY, KEY_SET, new GlideApiClient.Options("http", address, null, null, null));
		client.startImpersonating("alice");
		// Under the "/" fallback, a path without a leading slash still arrives as /transactions.
		echo = (Echo) client.getWithAuth(Echo.class, "transactions", QueryParams.make(Collections.singletonMap("page", "1")));
		assertEquals("/transactions", echo.getPath());
		assertEquals(address, echo.getHost());
	}

	@Test
	void impersonationAnswersOkOrTheMissingScopes() throws Exception {
		IGlideApiClient client = client(stub);
		assertTrue(client.startImpersonating("alice", READ).isOk());
		assertEquals("alice", ((Echo) client.getWithAuth(Echo.class, "/me", QueryParams.make(Collections.singletonMap("a", "b")))).getSub());

		IImperonsationResponse missing = client.startImpersonating("alice", new String[] { "transactions:read", "users:delete" });
		assertFalse(missing.isOk());
		assertArrayEquals(new String[] { "users:delete" }, missing.getMissingScopes());
		assertTrue(missing.getRequestScopesUrl().contains("sub=alice&scopes=users%3Adelete"), missing.getRequestScopesUrl());
		// A refused grant also ends the impersonation that succeeded at the start of this test.
		assertFalse(client.isImpersonating());
	}

	@Test
	void reportsAndStopsImpersonation() throws Exception {
		IGlideApiClient client = client(stub);
		assertFalse(client.isImpersonating());
		client.startImpersonating("alice", READ);
		assertTrue(client.isImpersonating());
		assertEquals("alice", client.impersonatingSub());
		assertArrayEquals(READ, client.impersonatingScopes());

		client.stopImpersonating();
		assertFalse(client.isImpersonating());
		assertNull(client.impersonatingSub());
		assertNull(client.impersonatingScopes());
	}

	@Test
	void authenticatedRequestsSendTokenQueryAndPayload() throws Exception {
		IGlideApiClient client = client(stub);
		client.startImpersonating("alice", READ);

		// The value's space, & and = check that the query is encoded on the way out and decoded
		// back intact.
		Echo echo = (Echo) client.get(true, Echo.class, "/search", QueryParams.make(Collections.singletonMap("q", "a b&c=d")));
		assertEquals("GET", echo.getMethod());
		assertEquals(Collections.singletonMap("q", "a b&c=d"), echo.getQuery());

		echo = (Echo) client.postWithAuth(Echo.class, "/notes", new Note("hi"));
		assertEquals("POST", echo.getMethod());
		assertEquals(Collections.singletonMap("text", "hi"), echo.getBody());

		// No query and no body make the server answer 204, which the client returns as an
		// EmptyResponse.
		assertTrue(client.getWithAuth(Echo.class, "/ping") instanceof EmptyResponse);
	}

	@Test
	void expiredTokenIsRenewedOnlyForAuthenticatedRequests() throws Exception {
		GlideApiServerStub shortLived = startStub(1);
		try {
			IGlideApiClient client = client(shortLived);
			client.startImpersonating("alice", READ);
			// Sleeping past the 1-second lifetime leaves the stored token expired.
			Thread.sleep(1500);

			// The unauthenticated call gets no renewal and is refused with 401, while the
			// authenticated POST below obtains a fresh token for alice.
			assertEquals(401, assertThrows(ApiException.class, () -> client.get(false, Echo.class, "/ping")).getStatusCode());
			assertEquals("alice", ((Echo) client.postWithAuth(Echo.class, "/notes", new Note("renewed"))).getSub());
		} finally {
			shortLived.stop();
		}
	}

	@Test
	void unauthenticatedRequestReachesTheServer() throws Exception {
		// With null scopes there is no scope claim, so bob, who has no grants, still receives a
		// token.
		String jwt = new OAuthJwtGenerator(KEY_SET).getToken(CLIENT_KEY, "bob", "api.example.test", null, 60);
		JwtOauthAccessToken token = (JwtOauthAccessToken) client(stub).postWithNoAuth(JwtOauthAccessToken.class, "/oauth/token", new JwtOauth(jwt));
		assertFalse(token.getAccessToken().isEmpty());
		assertEquals(3600, token.getExpiresIn());
	}

	@Test
	void refusedOrFailedRequestThrowsApiException() throws Exception {
		IGlideApiClient client = client(stub);
		client.startImpersonating("alice", READ);
		// Stopping drops the token, so the authenticated GET is refused.
		client.stopImpersonating();
		ApiException refused = assertThrows(ApiException.class, () -> client.getWithAuth(Echo.class, "/ping"));
		assertEquals(401, refused.getStatusCode());
		assertEquals("Unauthorized", refused.getError());
		assertTrue(refused.getBody().contains("expired access token"), refused.getBody());
		// The server sends header names with only the first letter capitalized, and the Headers
		// map is a case-sensitive HashMap, so the key must be spelled this way.
		assertEquals("application/json", refused.getHeaders().get("Content-type"));

		GlideApiServerStub closed = startStub(60);
		IGlideApiClient unreachable = client(closed);
		// Stopping the server before use leaves the port closed, so the request fails before any
		// answer and reports status 0.
		closed.stop();
		ApiException failed = assertThrows(ApiException.class, () -> unreachable.postWithNoAuth(Echo.class, "/oauth/token", new Note("x")));
		assertEquals(0, failed.getStatusCode());
		assertNotNull(failed.getError());
	}

	@Test
	void resourcesAreBuiltAndReplaceable() {
		IGlideApiClient client = client(stub);
		assertTrue(client.getTransactions() instanceof TransactionsResource);
		IUsersResource users = new UsersResource(client);
		// setUsers replaces the resource the client built, and getUsers then returns that same
		// instance.
		client.setUsers(users);
		assertSame(users, client.getUsers());
	}
}
