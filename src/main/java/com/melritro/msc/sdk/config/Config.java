package com.melritro.msc.sdk.config;

import lombok.Data;

/**
 * What MscClient needs to reach the API: the endpoint that Retrofit uses as its base URL (it must
 * end in "/") and the credentials that the default auth interceptor sends for tokens.
 */
@Data
public class Config {

    private String endpoint;

    private Credentials credentials;

}
