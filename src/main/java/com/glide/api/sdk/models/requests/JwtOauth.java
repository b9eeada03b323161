package com.glide.api.sdk.models.requests;

import lombok.RequiredArgsConstructor;

/**
 * The OAuth JWT-bearer grant: trades a signed JWT for an access token.
 */
@RequiredArgsConstructor
public class JwtOauth extends RequestModel {

	/**
	 * Final with an initializer, so the constructor takes only assertion and every grant sends
	 * this type.
	 */
	private final String grantType = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	private final String assertion;
}
