package com.glide.api.sdk.models.responses;

/**
 * An answer with no body.
 */
public class EmptyResponse extends ResponseModel {
}
