package com.glide.api.sdk.models.responses;

import lombok.Getter;

/**
 * The answer to a JWT-bearer grant: an access token, or the scopes still missing and where to request them.
 */
@Getter
public class JwtOauthAccessToken extends ResponseModel {

	private String accessToken;
	/**
	 * In seconds; the test server's 3600-second lifetime comes back as 3600.
	 */
	private int expiresIn;
	private String[] missingScopes;
	private String requestScopesUrl;
}
