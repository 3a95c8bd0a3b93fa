/*
 * Holds an access and a refresh token, each with expires-in and expired-at numbers; Lombok
 * generates accessors, equality, builder and constructors.
 */
package com.melritro.msc.sdk.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@SuppressWarnings("unused")
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class TokenCredential {

    private String accessToken;

    private Long accessTokenExpiresIn;

    private Long accessTokenExpiredAt;

    private String refreshToken;

    private Long refreshTokenExpiresIn;

    private Long refreshTokenExpiredAt;

}
