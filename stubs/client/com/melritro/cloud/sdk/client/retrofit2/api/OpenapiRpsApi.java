// Stand-in for the generated OpenAPI client's API, which cannot be had here.
package com.melritro.cloud.sdk.client.retrofit2.api;

/**
 * Handed out by MscClient.rps(); nothing here calls a method of it.
 */
public interface OpenapiRpsApi {
}
