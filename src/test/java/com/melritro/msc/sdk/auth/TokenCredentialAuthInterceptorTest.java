/*
 * Drives the default auth interceptor through client.test() and inspects what it stores and sends.
 * The client shares an InMemoryTokenStore with the test, so tests can read the token or force it
 * to expire, and the Recorder logs each token and search request in order. JUnit's default of a
 * new instance per test method gives each test an empty store and log, while the server and the
 * tokens it issued are shared across the class.
 */
package com.melritro.msc.sdk.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritro.cloud.sdk.client.model.DeviceSearchRequest;
import com.melritro.msc.sdk.MscClient;
import com.melritro.msc.sdk.TestSupport;
import com.melritro.msc.sdk.error.MscApiException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

class TokenCredentialAuthInterceptorTest extends TestSupport {

    private final InMemoryTokenStore tokenStore = new InMemoryTokenStore();

    private final Recorder recorder = new Recorder();

    private MscClient client;

    /**
     * Declares its own Authorization header on the search path, to check that the interceptor
     * leaves such a request as it is.
     */
    interface OwnAuthorizationApi {
        @POST("openapi/v1/devices/search/details")
        Call<ResponseBody> searchDetails(@Header("Authorization") String authorization, @Body DeviceSearchRequest request);
    }

    @BeforeEach
    void buildClient() {
        client = builder(CLIENT_SECRET).tokenStore(tokenStore).addInterceptor(recorder).build();
    }

    @Test
    void fetchesStoresAndSendsATokenThenReusesItWhileValid() throws IOException {
        client.test();
        client.test();

        // One token request, then two searches with the token kept in the builder's store.
        assertEquals(3, recorder.requests.size());
        assertTrue(recorder.bodies.get(0).contains("grant_type=client_credentials"), recorder.bodies.get(0));
        String bearer = "Bearer " + tokenStore.getToken().getAccessToken();
        assertEquals(bearer, recorder.requests.get(1).header("Authorization"));
        assertEquals(bearer, recorder.requests.get(2).header("Authorization"));
    }

    @Test
    void refreshesAnExpiredAccessTokenWithALiveRefreshToken() throws IOException {
        client.test();
        String expired = tokenStore.getToken().getAccessToken();
        // Expiry 0 is the epoch, so the access token counts as expired while the refresh token
        // stays live; entry 2 must then be a refresh_token grant and entry 3 the search with the
        // new token.
        tokenStore.getToken().setAccessTokenExpiredAt(0L);

        client.test();

        assertTrue(recorder.bodies.get(2).contains("grant_type=refresh_token"), recorder.bodies.get(2));
        assertNotEquals(expired, tokenStore.getToken().getAccessToken());
        assertEquals("Bearer " + tokenStore.getToken().getAccessToken(), recorder.requests.get(3).header("Authorization"));
    }

    @Test
    void refreshesOnceForConcurrentRequestsWithAnExpiredToken() throws Exception {
        // Token requests are slowed, so every thread finds the expired token before one refresh ends.
        AtomicInteger tokenRequests = new AtomicInteger();
        // Sleeps 300 ms on each token request and counts it; InterruptedIOException is thrown
        // because intercept may only throw IOException.
        MscClient slowTokenClient = builder(CLIENT_SECRET).tokenStore(tokenStore).addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("oauth/token")) {
                tokenRequests.incrementAndGet();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return chain.proceed(chain.request());
        }).build();
        // This first fetch makes the count 1 and stores a token, which is then expired before the
        // concurrent searches start.
        slowTokenClient.test();
        tokenStore.getToken().setAccessTokenExpiredAt(0L);

        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Void>> searches = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            searches.add(threads.submit(() -> {
                slowTokenClient.test();
                return null;
            }));
        }
        // get() waits for each search and rethrows a failure from its thread, so any failed search
        // fails the test.
        for (Future<Void> search : searches) {
            search.get();
        }
        threads.shutdown();

        // The first fetch, then a single refresh whose token all four searches use.
        assertEquals(2, tokenRequests.get());
    }

    @Test
    void fetchesANewTokenWhenBothTokensExpired() throws IOException {
        client.test();
        tokenStore.getToken().setAccessTokenExpiredAt(0L);
        // With the refresh token expired too, no refresh is possible, so entry 2 must be a new
        // client_credentials grant.
        tokenStore.getToken().setRefreshTokenExpiredAt(0L);

        client.test();

        assertTrue(recorder.bodies.get(2).contains("grant_type=client_credentials"), recorder.bodies.get(2));
    }

    @Test
    void refusesMissingCredentials() {
        // build() must succeed with a null secret; the IllegalArgumentException has to come from
        // test(), when a token is needed.
        assertThrows(IllegalArgumentException.class, builder(null).build()::test);
    }

    @Test
    void leavesARequestWithItsOwnAuthorizationUntouched() {
        MscApiException refused = assertThrows(MscApiException.class,
                () -> client.service(OwnAuthorizationApi.class).searchDetails("Bearer mine", firstPage()).execute());

        // The server does not know "Bearer mine" and answers 401; the single recorded request
        // shows that no token was fetched and the header was kept.
        assertEquals(401, refused.getStatusCode());
        assertEquals(1, recorder.requests.size());
        assertEquals("Bearer mine", recorder.requests.get(0).header("Authorization"));
    }
}
