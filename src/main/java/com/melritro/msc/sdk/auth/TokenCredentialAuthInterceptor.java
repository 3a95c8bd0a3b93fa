package com.melritro.msc.sdk.auth;

import com.melritro.cloud.sdk.client.model.GenericResponseBodyOauthTokenResponse;
import com.melritro.cloud.sdk.client.model.OauthTokenResponse;
import com.melritro.msc.sdk.MscClient;
import com.melritro.msc.sdk.config.Credentials;
import com.melritro.msc.sdk.utils.TimeUtils;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@Slf4j
@RequiredArgsConstructor
public class TokenCredentialAuthInterceptor implements IAuthInterceptor {

    private final MscClient client;
    private final ITokenStore tokenStore;

    private static final String AUTHORIZATION = "Authorization";
    private static final int EXPIRATION_TOLERANCE_SECONDS = -60;

    @Override
    public @Nonnull Response intercept(@Nonnull Interceptor.Chain chain) throws IOException {
        // Token endpoint calls and requests that already carry an Authorization header pass
        // through unchanged, so a token request does not itself look up a token.
        Request request = chain.request();

        // get access token for non-token requests
        if (!request.url().encodedPath().endsWith("oauth/token")
                && request.header(AUTHORIZATION) == null) {
            TokenCredential tokenCredential = getTokenCredential();
            // If no access token can be obtained, the request still goes out, only without the
            // Bearer header.
            if (tokenCredential != null && tokenCredential.getAccessToken() != null) {
                request = request.newBuilder()
                        .addHeader(AUTHORIZATION, "Bearer " + tokenCredential.getAccessToken())
                        .build();
            }
        }

        // proceed
        return chain.proceed(request);
    }

    /**
     * Returns the stored credential while its access token is present and its expiry is still
     * after now. An expiry equal to now already counts as expired. Otherwise it refreshes or
     * fetches a new credential and stores it. Synchronized, so threads that find the same expired
     * token wait for one refresh and then use its result: a refresh token may be good only once.
     */
    public synchronized TokenCredential getTokenCredential() {
        TokenCredential tokenCredential = tokenStore.getToken();
        long now = TimeUtils.currentTimeSeconds();

        // if token expired or not present at all, handle token logic
        if (tokenCredential == null || tokenCredential.getAccessToken() == null || tokenCredential.getAccessTokenExpiredAt() <= now) {

            // the refresh token is present and not expired,
            // we can make a request to refresh the access token
            if (tokenCredential != null
                    && tokenCredential.getRefreshToken() != null
                    && tokenCredential.getRefreshTokenExpiredAt() > now
            ) {
                tokenCredential = refreshTokenCredential(tokenCredential);
            }

            // neither the access token nor the refresh token are present
            // or the refresh token is expired too.
            // We need to fetch a new access token using client credentials.
            else {
                // The stale entry is cleared before fetching, so if the fetch throws, the store is
                // left empty.
                tokenStore.removeToken();
                tokenCredential = requestForNewTokenCredential();
            }

            // A failed refresh or fetch throws before this line, so only a fully converted
            // credential is ever stored.
            tokenStore.putToken(tokenCredential);
        }

        return tokenCredential;
    }

    @SneakyThrows
    private TokenCredential requestForNewTokenCredential() {

        checkCredentials();

        log.info("Request for new token.");
        GenericResponseBodyOauthTokenResponse body = client.auth().getOauthToken(
                "client_credentials",
                client.getConfig().getCredentials().getClientId(),
                client.getConfig().getCredentials().getClientSecret(),
                null
        ).execute().body();
        // A null response body or null data ends in a NullPointerException rather than a null
        // credential.
        return convertResponseToTokenCredential(
                Objects.requireNonNull(Objects.requireNonNull(body).getData())
        );
    }

    private void checkCredentials() {
        Credentials credentials = client.getConfig().getCredentials();

        if (credentials != null && credentials.getClientId() != null && credentials.getClientSecret() != null) {
            return;
        }

        throw new IllegalArgumentException("clientId or clientSecret is null");
    }

    @SneakyThrows
    private TokenCredential refreshTokenCredential(TokenCredential tokenCredential) {

        // The refresh grant sends no client id or secret, yet they must still be configured.
        checkCredentials();

        log.info("Refresh token.");
        GenericResponseBodyOauthTokenResponse body = client.auth().getOauthToken(
                "refresh_token",
                null,
                null,
                tokenCredential.getRefreshToken()
        ).execute().body();
        return convertResponseToTokenCredential(
                Objects.requireNonNull(Objects.requireNonNull(body).getData())
        );
    }

    private static TokenCredential convertResponseToTokenCredential(OauthTokenResponse response) {
        TokenCredential newTokenCredential = TokenCredential.builder()
                .accessToken(response.getAccessToken())
                .accessTokenExpiresIn(response.getExpiresIn() == null ? 0L : response.getExpiresIn())
                .refreshToken(response.getRefreshToken())
                .refreshTokenExpiresIn(response.getRefreshTokenExpiresIn() == null ? 0L : response.getRefreshTokenExpiresIn())
                .build();
        long now = TimeUtils.currentTimeSeconds();
        // Example: expiresIn 7200 at now 1000 gives an expiry of 1000 + 7200 - 60 = 8140.
        newTokenCredential.setAccessTokenExpiredAt(now + newTokenCredential.getAccessTokenExpiresIn() + EXPIRATION_TOLERANCE_SECONDS);
        newTokenCredential.setRefreshTokenExpiredAt(now + newTokenCredential.getRefreshTokenExpiresIn() + EXPIRATION_TOLERANCE_SECONDS);
        return newTokenCredential;
    }
}
