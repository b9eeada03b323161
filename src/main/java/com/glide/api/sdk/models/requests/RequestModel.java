package com.glide.api.sdk.models.requests;

import com.glide.api.sdk.utils.Utils;

/**
 * The base of every request payload, sent as JSON.
 */
public abstract class RequestModel {

	/**
	 * Gson uses the runtime class, so subclass fields are sent, e.g. Note("hi") gives
	 * {"text":"hi"}.
	 */
	public String getSerialized() {
		return Utils.getGson().toJson(this);
	}
}
