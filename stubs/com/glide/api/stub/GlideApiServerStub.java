/*
 * Stand-in for the Glide API server, which can't be had here. It listens on loopback only and does the real work
 * the client relies on: it verifies the JWT-bearer grant at POST [basePath]/oauth/token (HMAC-256, issuer the client key,
 * not expired), issues access tokens for the granted scopes or names the missing ones, and answers any other path,
 * for a live bearer token, with a JSON echo of the request (204 when it carried no query parameters and no body).
 *
 * Run: GlideApiServerStub PORT CLIENT_KEY SECRET TOKEN_LIFETIME_SECONDS [USER=SCOPE,SCOPE ...]
 */
package com.glide.api.stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GlideApiServerStub {

	private final HttpServer server;
	private final JWTVerifier verifier;
	private final int tokenLifetimeSeconds;
	private final Map<String, Set<String>> grantedScopes;
	private final Map<String, String> tokenSubjects = new ConcurrentHashMap<>();
	private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();

	public GlideApiServerStub(int port, String clientKey, String secret, int tokenLifetimeSeconds, Map<String, Set<String>> grantedScopes) throws IOException {
		this.verifier = JWT.require(Algorithm.HMAC256(secret)).withIssuer(clientKey).build();
		this.tokenLifetimeSeconds = tokenLifetimeSeconds;
		this.grantedScopes = grantedScopes;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();

		if(path.endsWith("/oauth/token") && exchange.getRequestMethod().equals("POST"))
			this.issueToken(exchange, body);
		else
			this.echo(exchange, path, body);
	}

	private void issueToken(HttpExchange exchange, JsonElement grant) throws IOException {
		DecodedJWT jwt;
		try {
			jwt = this.verifier.verify(grant.getAsJsonObject().get("assertion").getAsString());
		} catch (JWTVerificationException | IllegalStateException | NullPointerException err) {
			this.send(exchange, 401, error("invalid grant: " + err.getMessage()));
			return;
		}

		String sub = jwt.getSubject();
		String scope = jwt.getClaim("scope").asString();
		Set<String> granted = this.grantedScopes.getOrDefault(sub, Collections.emptySet());
		String[] missing = (scope == null ? new String[0] : Arrays.stream(scope.split(" ")).filter(s -> !s.isEmpty() && !granted.contains(s)).toArray(String[]::new));

		JsonObject answer = new JsonObject();
		if(missing.length == 0) {
			String accessToken = UUID.randomUUID().toString();
			this.tokenSubjects.put(accessToken, sub);
			this.tokenExpiries.put(accessToken, System.currentTimeMillis() + this.tokenLifetimeSeconds * 1000L);
			answer.addProperty("access_token", accessToken);
			answer.addProperty("expires_in", this.tokenLifetimeSeconds);
		} else {
			answer.add("missing_scopes", new Gson().toJsonTree(missing));
			answer.addProperty("request_scopes_url", String.format("http://localhost:%d/request-scopes?sub=%s&scopes=%s", this.getPort(),
				URLEncoder.encode(sub, "UTF-8"), URLEncoder.encode(String.join(" ", missing), "UTF-8")));
		}
		this.send(exchange, 200, answer);
	}

	private void echo(HttpExchange exchange, String path, JsonElement body) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String accessToken = (authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "");
		Long expires = this.tokenExpiries.get(accessToken);
		if(expires == null || expires < System.currentTimeMillis()) {
			this.send(exchange, 401, error("missing, unknown or expired access token"));
			return;
		}

		String query = exchange.getRequestURI().getRawQuery();
		if(query == null && body.isJsonNull()) {
			this.send(exchange, 204, null);
			return;
		}

		JsonObject queryParams = new JsonObject();
		for(String pair : (query == null ? new String[0] : query.split("&"))) {
			String[] keyValue = pair.split("=", 2);
			queryParams.addProperty(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}

		JsonObject echo = new JsonObject();
		echo.addProperty("sub", this.tokenSubjects.get(accessToken));
		echo.addProperty("method", exchange.getRequestMethod());
		echo.addProperty("path", path);
		echo.addProperty("host", exchange.getRequestHeaders().getFirst("Host"));
		echo.add("query", queryParams);
		echo.add("body", body);
		this.send(exchange, 200, echo);
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	private void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
		byte[] bytes = (answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer == null ? -1 : bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, Set<String>> grantedScopes = new HashMap<>();
		for(String userScopes : Arrays.copyOfRange(args, 4, args.length)) {
			String[] parts = userScopes.split("=", 2);
			grantedScopes.put(parts[0], new HashSet<>(Arrays.asList(parts[1].split(","))));
		}

		GlideApiServerStub stub = new GlideApiServerStub(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]), grantedScopes);
		System.out.println("Glide API stand-in listening on http://localhost:" + stub.getPort());
	}
}
