/*
 * Wraps an HTTP client for the Glide API: it merges caller options over defaults, builds absolute
 * URLs from protocol, URL and base path, and turns JSON responses into model objects or an
 * ApiException. Authentication works through impersonation: a signed JWT for a subject and scopes
 * is exchanged at /oauth/token for an access token, which is held in the impersonating field and
 * sent as a Bearer header. Each request marked as needing auth first renews that token if it has
 * expired or is close to expiry. The transactions and users resources are built with a reference
 * to this client.
 */
package com.glide.api.sdk;

import com.glide.api.sdk.client.HttpClient;
import com.glide.api.sdk.client.HttpClient.Headers;
import com.glide.api.sdk.client.HttpClient.QueryParams;
import com.glide.api.sdk.client.OAuthJwtGenerator;
import com.glide.api.sdk.exceptions.ApiException;
import com.glide.api.sdk.models.requests.JwtOauth;
import com.glide.api.sdk.models.requests.RequestModel;
import com.glide.api.sdk.models.responses.EmptyResponse;
import com.glide.api.sdk.models.responses.JwtOauthAccessToken;
import com.glide.api.sdk.models.responses.ResponseModel;
import com.glide.api.sdk.resources.ITransactionsResource;
import com.glide.api.sdk.resources.IUsersResource;
import com.glide.api.sdk.resources.TransactionsResource;
import com.glide.api.sdk.resources.UsersResource;
import com.glide.api.sdk.security.KeySet;
import com.glide.api.sdk.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

public class GlideApiClient implements IGlideApiClient
{
	/**
	 * Treats null and the empty string alike, so an unset field in caller options never overrides
	 * a default.
	 */
	private static String getDefaultStringValue(String val, String defaultValue) {
		
		return (val != null && !val.isEmpty()) ? val : defaultValue;
	
	}
	
	@Data
	@NoArgsConstructor
	public static class Options {

		/**
		 * Field by field, a non-empty value from the argument wins over this instance's value, and
		 * the result is a new object. Example: defaults merged with options whose only set field
		 * is basePath "v1" keep protocol "https" and host "api.glide.com" and take basePath "v1".
		 */
		public Options coalesce(Options options) {
			if(options == null)
				return this;
			return new Options(
				getDefaultStringValue(options.getProtocol(), this.protocol),
				getDefaultStringValue(options.getHost(), this.host),
				getDefaultStringValue(options.getURL(), this.URL),
				getDefaultStringValue(options.getBasePath(), this.basePath),
				getDefaultStringValue(options.getAudience(), this.audience)
			);
		}

		public String getAudience() {
			// The defaults set audience to "", so unless a caller supplies one the JWT audience is
			// the host.
			return this.audience != "" ? this.audience : getHost();
		}

		public String getURL() {
			// The defaults set URL to "", so the host doubles as the connection address; a caller
			// can set URL to reach a different address while still sending the host in the Host
			// header.
			return this.URL != "" ? this.URL : getHost();
		}
		
		public Options(String protocol, String host, String URL, String basePath, String audience) {
			this.protocol = protocol;
			this.host = host;
			this.URL = URL;
			this.basePath = basePath;
			this.audience = audience;
		}
		
		private String protocol;
		private String host;
		private String URL;
		private String basePath;
		private String audience;
	}

	private String clientKey;
	private OAuthJwtGenerator oAuthJwtGenerator;
	private Options options;
	private HttpClient httpClient;
	private ITransactionsResource transactions;
	private IUsersResource users;
	/**
	 * Null means no session; every Authorization header and token refresh reads from this one
	 * object.
	 */
	private Impersonating impersonating;
	/**
	 * Sent as the content type on every request, including GETs that carry no body.
	 */
	private final String contentType = "application/json";
	/**
	 * Passed unchanged to the JWT generator as the expiry argument of each token it signs.
	 */
	private final int jwtExpirationTime = 60;
	
	public GlideApiClient(@NonNull String clientKey, @NonNull KeySet keySet, Options options)
	{
		super();
		this.clientKey = clientKey;
		this.oAuthJwtGenerator = new OAuthJwtGenerator(keySet);
		// Options and httpClient are assigned before initResources, so both exist by the time the
		// resources receive this client.
		this.initOptions(options);
		this.httpClient = new HttpClient();
		this.initResources();
	}

	public GlideApiClient(@NonNull String clientKey, @NonNull KeySet keySet) {
		this(clientKey, keySet, null);
	}
	
	private void initOptions(Options options) {
		// Defaults give protocol https, host api.glide.com, empty URL and audience that fall back
		// to the host, and base path "/".
		Options defaultOptions = new Options("https", "api.glide.com", "", "/", "");
		this.options = defaultOptions.coalesce(options);
	}
	
	private void initResources() {
		this.setTransactions(new TransactionsResource(this));
		this.setUsers(new UsersResource(this));
	}

	private String baseURL()
	{
		String basePath = this.options.basePath;
		
		if(!basePath.startsWith("/"))
		{
			basePath = "/" + basePath;
		}
		
		if(!basePath.endsWith("/"))
		{
			basePath += "/";
		}
		
		return this.options.protocol.toLowerCase() + "://" + this.options.getURL().toLowerCase() + basePath.toLowerCase(); 
	}
	
	
	private String getURL(String path)
	{
		if(path.startsWith("/"))
		{
			path = path.substring(1);
		}
		
		return baseURL() + path;
	}
	
	
	private Headers getHeaders()
	{
		Map<String, String> headers = new HashMap<>();
		
		// Without a session no Authorization header is added, even for calls made with
		// authRequired true.
		if(this.isImpersonating())
			headers.put("Authorization", String.format("Bearer %s", impersonating.getAccessToken()));
		
		// Host comes from the host option rather than the URL option, so it stays correct when URL
		// points elsewhere.
		headers.put("Host", this.options.getHost());
		
		return Headers.make(headers);
	}
	
	private ResponseModel request(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, String requestMethod, QueryParams qParams, RequestModel payload) throws ApiException
	{
		// The refresh runs before getHeaders below, so the header carries the renewed token rather
		// than the stale one.
		if(authRequired && this.isImpersonating())
			this.refreshAccessToken(); 
		
		String stringPayload = (payload != null ? payload.getSerialized() : null);
		HttpClient.Response response = this.httpClient.request(this.getURL(path), requestMethod, this.getHeaders(), qParams, stringPayload, this.contentType);
		
		if(response.isOk())
		{
			String responseBody = response.getBody();
			
			// A body that is null or empty yields an EmptyResponse instead of an instance of
			// modelCls, so callers that cast the result must allow for it.
			return (responseBody != null && !responseBody.isEmpty() ? 
					Utils.getGson().fromJson(responseBody, modelCls) :
					new EmptyResponse());

		} else
			ApiException.throwException(response.getError(), response.getStatusCode(), response.getBody(), response.getHeaders());
		
		return null;
	}
	
	private ResponseModel request(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, String requestMethod, QueryParams qParams) throws ApiException
	{
		return this.request(authRequired, modelCls, path, requestMethod, qParams, null);
	}
	
	public ResponseModel get(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, QueryParams qParams) throws ApiException
	{
		return this.request(authRequired, modelCls, path, "GET", qParams);
	}
	
	public ResponseModel get(boolean authRequired, Class<? extends ResponseModel> modelCls, String path) throws ApiException
	{
		return this.get(authRequired, modelCls, path, null);
	}
	
	public ResponseModel getWithAuth(Class<? extends ResponseModel> modelCls, String path, QueryParams qParams) throws ApiException
	{
		return this.get(true, modelCls, path, qParams);
	}
	
	public ResponseModel getWithAuth(Class<? extends ResponseModel> modelCls, String path) throws ApiException
	{
		return this.getWithAuth(modelCls, path, null);
	}
	
	public ResponseModel post(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, QueryParams qParams, RequestModel payload) throws ApiException
	{
		return this.request(authRequired, modelCls, path, "POST", qParams, payload);
	}
	
	public ResponseModel post(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, RequestModel payload) throws ApiException
	{
		return this.request(authRequired, modelCls, path, "POST", null, payload);
	} 
	
	public ResponseModel post(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, QueryParams qParams) throws ApiException
	{
		return this.request(authRequired, modelCls, path, "POST", qParams, null);
	} 
	
	public ResponseModel postWithAuth(Class<? extends ResponseModel> modelCls, String path, QueryParams qParams, RequestModel payload) throws ApiException
	{
		return this.post(true, modelCls, path, qParams, payload);
	}
	
	public ResponseModel postWithNoAuth(Class<? extends ResponseModel> modelCls, String path, QueryParams qParams, RequestModel payload) throws ApiException
	{
		return this.post(false, modelCls, path, qParams, payload);
	}
	
	public ResponseModel postWithAuth(Class<? extends ResponseModel> modelCls, String path, RequestModel payload) throws ApiException
	{
		return this.postWithAuth(modelCls, path, null, payload);
	} 
	
	public ResponseModel postWithNoAuth(Class<? extends ResponseModel> modelCls, String path, RequestModel payload) throws ApiException
	{
		return this.postWithNoAuth(modelCls, path, null, payload);
	} 
	

	/**
	 * Audience comes from the options, so it is the host unless set; the subject must be non-null.
	 */
	private String getJwt(@NonNull String sub, String[] scopes)
	{
		return oAuthJwtGenerator.getToken(clientKey, sub, this.options.getAudience(), scopes, this.jwtExpirationTime);
	}
	
	private AccessTokenWrapper getAccessToken(@NonNull String sub, String[] scopes) throws ApiException
	{
		JwtOauth jwtOauth = new JwtOauth(this.getJwt(sub, scopes));
		
		// Sent without auth: with auth, request would call refreshAccessToken, which during a
		// refresh would call back into this method while the token is still expired and recurse.
		JwtOauthAccessToken accessToken = (JwtOauthAccessToken)this.postWithNoAuth(JwtOauthAccessToken.class, "/oauth/token", jwtOauth);
		
		return new AccessTokenWrapper(accessToken);
	}
	

	@Override
	public ImperonsationResponse startImpersonating(@NonNull String sub, String[] scopes) throws ApiException {
		// No session yet: exchange a JWT and store the session only when the server returns a
		// token; otherwise report the missing scopes and the URL for requesting them, and no
		// session is kept.
		if(!this.isImpersonating())
		{
			AccessTokenWrapper accessToken = this.getAccessToken(sub, scopes);
			
			if(accessToken.hasAccessToken())
			{
				// Expiry is fixed here as the current time plus expires_in, so a token with
				// expires_in 3600 is treated as valid for the next hour.
				this.impersonating = new Impersonating(sub, scopes, accessToken.getAccessTokenValue(), accessToken.getAccessTokenExpires());
				return ImperonsationResponse.ok();
			
			} else
				return ImperonsationResponse.missingScopes(accessToken.getMissingScopes(), accessToken.getRequestScopesUrl());
		} else {
			// Same subject with all requested scopes already granted: keep the session and just refresh it
			if(this.impersonating.getSub() == sub &&
				(scopes == null || Arrays.stream(scopes).allMatch(scope -> this.impersonating.hasScope(scope))))
			{
				// This does nothing unless the token has expired or will within 900 seconds.
				this.refreshAccessToken();
				
				return ImperonsationResponse.ok();
				
			} else {
				// A different subject or an extra scope ends the current session first; the
				// recursive call then takes the no-session branch, and if that exchange returns no
				// token the client is left without a session.
				this.stopImpersonating();
				return this.startImpersonating(sub, scopes);
			}
		}
	}
	
	
	/**
	 * With failSilently true, exceptions are swallowed and a reply without a token leaves the
	 * current session untouched; with false, such a reply ends the session and exceptions
	 * propagate to the caller.
	 */
	private void doRefreshAccessToken(boolean failSilently) throws ApiException {
		
		try {
			// Reuses the stored subject and scopes; stored null scopes come back as an empty array
			// here.
			AccessTokenWrapper accessToken = this.getAccessToken(this.impersonating.getSub(), this.impersonating.getScopes());
			
			if(accessToken.hasAccessToken())
			{
				this.impersonating.setAccessToken(accessToken.getAccessTokenValue());
				this.impersonating.setAccessTokenExpires(accessToken.getAccessTokenExpires());
			} else {
				
				if(!failSilently)
					this.stopImpersonating();
			}
			
		} catch (ApiException err) {
			if(!failSilently)
				throw err;
		}
		
		
	}
	
	private void refreshAccessToken() throws ApiException
	{
		if(this.isImpersonating())
		{
			// An expired token must be replaced, so failures surface; one only nearing expiry is
			// refreshed quietly, so a failure there leaves the still-valid token in use.
			if(this.impersonating.isTokenExpired())
			{
				this.doRefreshAccessToken(false);
			
			} else if(this.impersonating.isTokenAboutToExpire())
				this.doRefreshAccessToken(true);
		}
	}

	
	@Override
	public ImperonsationResponse startImpersonating(@NonNull String sub) throws ApiException {
		return this.startImpersonating(sub, null);
	}

	@Override
	public void stopImpersonating() {
		this.impersonating = null;
	}

	@Override
	public boolean isImpersonating() {
		return this.impersonating != null; 
	}

	
	@Override
	public String impersonatingSub()
	{
		return this.isImpersonating() ? this.impersonating.getSub() : null;
	}
	
	
	@Override
	public String[] impersonatingScopes()
	{
		return this.isImpersonating() ? this.impersonating.getScopes() : null;
	}
	

	@Override
	public ITransactionsResource getTransactions() {
		return transactions;
	}

	@Override
	public void setTransactions(ITransactionsResource transactions) {
		this.transactions = transactions;
	}

	@Override
	public IUsersResource getUsers() {
		return users;
	}

	@Override
	public void setUsers(IUsersResource users) {
		this.users = users;
	}

	@AllArgsConstructor
	private class AccessTokenWrapper {
		
		private JwtOauthAccessToken accessToken;
		
		public String getAccessTokenValue() {
			return this.accessToken.getAccessToken();
		}
		
		public boolean hasAccessToken() {
			return this.getAccessTokenValue() != null && !this.getAccessTokenValue().isEmpty();
		}

		public Calendar getAccessTokenExpires() {
			// Recomputes from the current time on each call, so it should be read right after the
			// exchange.
			Calendar accessTokenExpires = Calendar.getInstance();
			accessTokenExpires.add(Calendar.SECOND, this.accessToken.getExpiresIn());
			return accessTokenExpires;
		}
		
		public String[] getMissingScopes() {
			return this.accessToken.getMissingScopes();
		}
		
		public String getRequestScopesUrl() {
			return this.accessToken.getRequestScopesUrl();
		}

	}

	@Data
	@AllArgsConstructor
	private static class ImperonsationResponse implements IImperonsationResponse {
		
		public static ImperonsationResponse ok() {
			// Success carries no missing scopes and no request URL.
			return new ImperonsationResponse(true, null, null);
		}
		
		public static ImperonsationResponse missingScopes(String[] missingScopes, String requestScopesUrl) {
			return new ImperonsationResponse(false, missingScopes, requestScopesUrl);
		}
		
		private boolean ok;
		private String[] missingScopes;
		private String requestScopesUrl;
	}
	
	@Data
	@AllArgsConstructor
	private static class Impersonating {
		
		private String sub;
		private String[] scopes;
		private String accessToken;
		private Calendar accessTokenExpires;
		
		public String[] getScopes()
		{
			// Returns an empty array when no scopes were given, so hasScope and the refresh
			// exchange need no null check.
			return this.scopes != null ? this.scopes : new String[0]; 
		}
		
		public boolean hasScope(String scope) {
		
			if(scope == null)
				return false;
			
			return Arrays.stream(this.getScopes()).anyMatch(s -> s == scope);

		}
		
		// Seconds past expiry: zero or more once expired, negative while the token is still valid
		private long secondsPastExpiry() {
			return Calendar.getInstance().toInstant().getEpochSecond() - this.accessTokenExpires.toInstant().getEpochSecond();
		}

		public boolean isTokenExpired() {
			return this.secondsPastExpiry() >= 0;
		}
		
		public boolean isTokenAboutToExpire() {
			// Example: 600 seconds left gives 600 < 900, so true; 1200 seconds left gives false;
			// an already expired token gives false because isTokenExpired handles it.
			return !this.isTokenExpired() && -this.secondsPastExpiry() < 900;
		}
	}
}
