/*
 * Contract for reading, replacing and clearing one current token credential.
 */
package com.melritro.msc.sdk.auth;

public interface ITokenStore {

    TokenCredential getToken();

    void putToken(final TokenCredential token);

    void removeToken();

}
