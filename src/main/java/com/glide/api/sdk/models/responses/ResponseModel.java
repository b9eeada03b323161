package com.glide.api.sdk.models.responses;

/**
 * The base of every answer model, read from JSON.
 */
public abstract class ResponseModel {
}
