/*
 * Builds the bearer-token interceptor for an MscClient, supplying an in-memory token store when
 * the caller passes none.
 */
package com.melritro.msc.sdk.config;

import com.melritro.msc.sdk.MscClient;
import com.melritro.msc.sdk.auth.ITokenStore;
import com.melritro.msc.sdk.auth.InMemoryTokenStore;
import com.melritro.msc.sdk.auth.TokenCredentialAuthInterceptor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AuthConfiguration {
    private AuthConfiguration() {
        throw new IllegalStateException("Utility class");
    }

    public static TokenCredentialAuthInterceptor tokenCredentialAuthInterceptor(@Nonnull MscClient mscClient, @Nullable ITokenStore tokenStore) {

        // A null store is replaced by a new InMemoryTokenStore made on this call, so the
        // interceptor always has a store to read and write.
        if (tokenStore == null) {
            tokenStore = inMemoryTokenStore();
        }

        return new TokenCredentialAuthInterceptor(mscClient, tokenStore);
    }

    public static InMemoryTokenStore inMemoryTokenStore() {
        return new InMemoryTokenStore();
    }
}
