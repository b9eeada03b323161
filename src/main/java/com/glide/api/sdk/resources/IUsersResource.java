/*
 * Type of the client's users resource; it declares no members.
 */
package com.glide.api.sdk.resources;

public interface IUsersResource {
}
