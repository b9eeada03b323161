/*
 * Signs a JWT with the key set's algorithm, carrying issuer, subject, audience, the current issue
 * time and an expiry expiresInSeconds later, plus a space-joined scope claim when scopes is not
 * null.
 */
package com.glide.api.sdk.client;

import java.util.Date;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.glide.api.sdk.security.KeySet;

import lombok.AllArgsConstructor;

/**
 * Builds the signed JWT that the client trades for an access token.
 */
@AllArgsConstructor
public class OAuthJwtGenerator {

	private KeySet keySet;

	public String getToken(String clientKey, String sub, String audience, String[] scopes, int expiresInSeconds) {
		Date issuedAt = new Date();
		// The 1000L makes the millisecond sum a long, so large lifetimes do not overflow int.
		JWTCreator.Builder jwt = JWT.create()
			.withIssuer(clientKey)
			.withSubject(sub)
			.withAudience(audience)
			.withIssuedAt(issuedAt)
			.withExpiresAt(new Date(issuedAt.getTime() + expiresInSeconds * 1000L));

		if(scopes != null)
			jwt.withClaim("scope", String.join(" ", scopes));

		return jwt.sign(this.keySet.getAlgorithm());
	}
}
