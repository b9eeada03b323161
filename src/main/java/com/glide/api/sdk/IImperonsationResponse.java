/*
 * Outcome of starting impersonation: success, or missing scopes plus a URL to request them.
 */
package com.glide.api.sdk;

public interface IImperonsationResponse {

	boolean isOk();


	void setOk(boolean ok);


	String[] getMissingScopes();


	void setMissingScopes(String[] missingScopes);


	String getRequestScopesUrl();


	void setRequestScopesUrl(String requestScopesUrl);

}
