/*
 * Keeps the token in one volatile field, so writes are visible across threads; nothing outlives
 * the process.
 */
package com.melritro.msc.sdk.auth;

public class InMemoryTokenStore implements ITokenStore {

    private volatile TokenCredential token;

    @Override
    public TokenCredential getToken() {
        return token;
    }

    @Override
    public void putToken(final TokenCredential token) {
        this.token = token;
    }

    @Override
    public void removeToken() {
        this.token = null;
    }

}
