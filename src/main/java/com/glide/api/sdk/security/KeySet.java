package com.glide.api.sdk.security;

import com.auth0.jwt.algorithms.Algorithm;

/**
 * The interface definition for classes providing the algorithm used to sign and verify JSON Web Tokens.
 */
public interface KeySet {

	/**
	 * The same Algorithm both signs and verifies, so it must hold the keys each needs.
	 */
	public Algorithm getAlgorithm();

}
