/*
 * Builds Gson instances that map camelCase Java fields to JSON keys like my_field.
 */
package com.glide.api.sdk.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Utils {

	/**
	 * Each call creates a new Gson instance.
	 */
	public static Gson getGson() {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	}

}
