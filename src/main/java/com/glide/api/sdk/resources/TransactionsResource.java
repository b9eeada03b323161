/*
 * Holds the client it is given and adds no methods.
 */
package com.glide.api.sdk.resources;

import com.glide.api.sdk.IGlideApiClient;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TransactionsResource implements ITransactionsResource {

	private IGlideApiClient client;
}
