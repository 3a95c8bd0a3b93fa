/*
 * Points a client at a MockWebServer and checks how an error without a usable JSON errCode becomes
 * an MscApiException: the status is kept, the raw body becomes the message and no ErrorResponse is
 * set.
 */
package com.melritro.msc.sdk.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritro.msc.sdk.MscClient;
import com.melritro.msc.sdk.auth.InMemoryTokenStore;
import com.melritro.msc.sdk.auth.TokenCredential;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Serves the errors that the stand-in server never sends; a JSON error with an errCode is covered
 * by the connectivity check in MscClientTest.
 */
class ErrorResponseHandlingInterceptorTest {

    /**
     * A new MockWebServer per test instance, so responses queued in one test cannot reach another.
     */
    private final MockWebServer server = new MockWebServer();

    private MscClient client;

    @BeforeEach
    void startServer() throws IOException {
        server.start();
        // A valid stored token keeps the auth interceptor from asking for one.
        InMemoryTokenStore tokenStore = new InMemoryTokenStore();
        tokenStore.putToken(TokenCredential.builder().accessToken("token").accessTokenExpiredAt(Long.MAX_VALUE).build());
        // No credentials are given; the stored token means none are needed.
        client = MscClient.builder().endpoint(server.url("/").toString()).tokenStore(tokenStore).build();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    void errorWithoutErrCodeOrWithoutBodyKeepsOnlyStatusAndRawText() {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"message\":\"down\"}"));
        // Queued responses are served in order: the first test() call gets the 500, the second the
        // 503 with an empty body.
        server.enqueue(new MockResponse().setResponseCode(503));

        MscApiException withoutErrCode = assertThrows(MscApiException.class, client::test);
        assertEquals(500, withoutErrCode.getStatusCode());
        assertEquals("{\"message\":\"down\"}", withoutErrCode.getMessage());
        // A JSON body without errCode still leaves getErrorResponse() null.
        assertNull(withoutErrCode.getErrorResponse());

        MscApiException withoutBody = assertThrows(MscApiException.class, client::test);
        assertEquals(503, withoutBody.getStatusCode());
        assertNull(withoutBody.getErrorResponse());
    }

    @Test
    void errorBodyThatIsNotJsonKeepsStatusAndRawText() {
        // A body that is not JSON must not make the handling fail; its text comes back as the
        // message.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));

        MscApiException notJson = assertThrows(MscApiException.class, client::test);
        assertEquals(502, notJson.getStatusCode());
        assertEquals("<html>Bad Gateway</html>", notJson.getMessage());
    }
}
