/*
 * Declares what the API client offers: access to the transactions and users resources, GET and
 * POST helpers that send a path, optional query parameters and an optional request model and parse
 * the reply into a given response model class, and control of the impersonation session that
 * supplies auth. The boolean authRequired decides whether a call first renews the session token;
 * the WithAuth variants fix it to true and the WithNoAuth ones to false. Helpers without a
 * QueryParams or payload parameter pass null for it.
 */
package com.glide.api.sdk;

import com.glide.api.sdk.client.HttpClient.QueryParams;
import com.glide.api.sdk.exceptions.ApiException;
import com.glide.api.sdk.models.requests.RequestModel;
import com.glide.api.sdk.models.responses.ResponseModel;
import com.glide.api.sdk.resources.ITransactionsResource;
import com.glide.api.sdk.resources.IUsersResource;

import lombok.NonNull;

public interface IGlideApiClient {

	ITransactionsResource getTransactions();
	void setTransactions(ITransactionsResource transactions);
	IUsersResource getUsers();
	void setUsers(IUsersResource users);
	
	/**
	 * The path is resolved against the configured base URL; a failed response raises ApiException.
	 */
	public ResponseModel get(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, QueryParams qParams) throws ApiException;

	public ResponseModel get(boolean authRequired, Class<? extends ResponseModel> modelCls, String path) throws ApiException;

	public ResponseModel getWithAuth(Class<? extends ResponseModel> modelCls, String path, QueryParams qParams) throws ApiException;
	
	public ResponseModel getWithAuth(Class<? extends ResponseModel> modelCls, String path) throws ApiException;

	public ResponseModel post(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, QueryParams qParams, RequestModel payload)
			throws ApiException;

	public ResponseModel post(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, RequestModel payload)
			throws ApiException;

	public ResponseModel post(boolean authRequired, Class<? extends ResponseModel> modelCls, String path, QueryParams qParams)
			throws ApiException;

	public ResponseModel postWithAuth(Class<? extends ResponseModel> modelCls, String path, QueryParams qParams, RequestModel payload)
			throws ApiException;

	public ResponseModel postWithNoAuth(Class<? extends ResponseModel> modelCls, String path, QueryParams qParams, RequestModel payload)
			throws ApiException;

	public ResponseModel postWithAuth(Class<? extends ResponseModel> modelCls, String path, RequestModel payload) throws ApiException;

	public ResponseModel postWithNoAuth(Class<? extends ResponseModel> modelCls, String path, RequestModel payload)
			throws ApiException;

	/**
	 * Returns a failure result listing missing scopes instead of throwing when the server grants
	 * no token.
	 */
	IImperonsationResponse startImpersonating(@NonNull String sub, String[] scopes) throws ApiException;
	IImperonsationResponse startImpersonating(@NonNull String sub) throws ApiException;
	void stopImpersonating();
	boolean isImpersonating();
	String impersonatingSub();
	String[] impersonatingScopes();
}
