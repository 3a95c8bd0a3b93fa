// Stand-in for the generated OpenAPI client's model, which cannot be had here.
package com.melritro.cloud.sdk.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The envelope that the token endpoint wraps its answer in.
 */
@Getter
public class GenericResponseBodyOauthTokenResponse {

    @JsonProperty("data")
    private OauthTokenResponse data;

}
