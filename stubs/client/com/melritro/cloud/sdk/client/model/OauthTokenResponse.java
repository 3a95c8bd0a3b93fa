// Stand-in for the generated OpenAPI client's model, which cannot be had here.
package com.melritro.cloud.sdk.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The tokens that the token endpoint issues, with their lifetimes in seconds.
 */
@Getter
public class OauthTokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("expires_in")
    private Long expiresIn;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("refresh_token_expires_in")
    private Long refreshTokenExpiresIn;

}
