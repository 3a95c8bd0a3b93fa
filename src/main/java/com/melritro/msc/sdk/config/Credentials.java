package com.melritro.msc.sdk.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The OAuth client id and secret for the client_credentials grant. Nothing validates them here;
 * the auth interceptor refuses a null one when it needs a token.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Credentials {

    private String clientId;

    private String clientSecret;

}
