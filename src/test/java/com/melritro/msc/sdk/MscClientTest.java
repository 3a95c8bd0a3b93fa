/*
 * Builds MscClient instances against the server that TestSupport starts and checks them through
 * public behavior: device search results, proxy reuse, how refusals and unreachable hosts are
 * reported, how a supplied HTTP client, interceptor list or mapper replaces the defaults, and the
 * log level. The Recorder's log starts with the token request, so the search that follows it is
 * entry 1.
 */
package com.melritro.msc.sdk;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritro.cloud.sdk.client.model.DeviceSearchRequest;
import com.melritro.cloud.sdk.client.model.OauthTokenResponse;
import com.melritro.cloud.sdk.client.retrofit2.api.OpenapiDeviceApi;
import com.melritro.cloud.sdk.client.retrofit2.api.OpenapiOauthApi;
import com.melritro.cloud.sdk.client.retrofit2.api.OpenapiRpsApi;
import com.melritro.msc.sdk.config.Credentials;
import com.melritro.msc.sdk.error.MscApiException;
import com.melritro.msc.sdk.error.MscSdkException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor.Level;

import org.junit.jupiter.api.Test;

class MscClientTest extends TestSupport {

    @Test
    void callsTheApiThroughOneReusedProxyPerInterface() throws IOException {
        MscClient client = builder(CLIENT_SECRET).build();

        // Page 1 of size 2 over the three devices the server holds slices indexes 0 to 2:
        // device-0001 and device-0002 with total 3, and no device-0003.
        String page = client.device().searchDetails(firstPage()).execute().body().string();

        assertTrue(page.contains("\"total\":3") && page.contains("device-0002") && !page.contains("device-0003"), page);
        // Each accessor must return the same proxy as service() for its interface, so proxies are
        // built once and reused.
        assertSame(client.device(), client.service(OpenapiDeviceApi.class));
        assertSame(client.auth(), client.service(OpenapiOauthApi.class));
        assertSame(client.rps(), client.service(OpenapiRpsApi.class));
    }

    @Test
    void connectivityCheckPassesOrSaysWhyNot() throws IOException {
        // A bound method reference evaluates its receiver at once, so build() runs before the
        // assertion is entered and must not throw; only test() is checked.
        assertDoesNotThrow(builder(CLIENT_SECRET).build()::test);

        // A wrong secret gets 401 with errCode INVALID_CLIENT from the token endpoint.
        MscApiException refused = assertThrows(MscApiException.class, builder("wrong").build()::test);
        assertEquals(401, refused.getStatusCode());
        assertEquals("INVALID_CLIENT", refused.getErrorResponse().getErrCode());

        // Port 0 yields a free port, and once the socket closes nothing listens there, so the call
        // gets no HTTP answer at all.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MscClient unreachable = MscClient.builder()
                .endpoint("http://127.0.0.1:" + closedPort + "/")
                .credentials(new Credentials("id", "secret"))
                .build();
        // With no response at all, the failure must not be the MscApiException subtype that is
        // kept for server answers.
        assertFalse(assertThrows(MscSdkException.class, unreachable::test) instanceof MscApiException);
    }

    @Test
    void suppliedHttpClientOrInterceptorListReplacesAuthAndErrorHandling() throws IOException {
        OkHttpClient httpClient = new OkHttpClient();
        MscClient withHttpClient = builder(CLIENT_SECRET).httpClient(httpClient).build();
        assertSame(httpClient, withHttpClient.getHttpClient());
        // With no auth and no error handling, the server's refusal comes back as a plain response.
        assertEquals(401, withHttpClient.device().searchDetails(firstPage()).execute().code());

        Recorder recorder = new Recorder();
        MscClient withInterceptors = builder(CLIENT_SECRET)
                .interceptors(new ArrayList<>(Collections.<Interceptor>singletonList(recorder)))
                .build();
        // The supplied list becomes the whole interceptor list, so the search below carries no
        // token and its 401 is not turned into an exception.
        assertEquals(Collections.singletonList(recorder), withInterceptors.getHttpClient().interceptors());
        assertEquals(401, withInterceptors.device().searchDetails(firstPage()).execute().code());
    }

    @Test
    void addedInterceptorRunsAfterTheBaseList() throws IOException {
        Recorder recorder = new Recorder();
        MscClient client = builder(CLIENT_SECRET).addInterceptor(recorder).build();

        client.test();

        List<Interceptor> interceptors = client.getHttpClient().interceptors();
        // Added interceptors go after the base list, so the recorder sees each request after auth
        // has handled it.
        assertSame(recorder, interceptors.get(interceptors.size() - 1));
        // It sees the device search after the auth interceptor has added the token.
        assertTrue(recorder.requests.get(1).header("Authorization").startsWith("Bearer "));
    }

    @Test
    void suppliedObjectMapperServesConvertersAndErrorHandler() {
        Recorder recorder = new Recorder();
        MscClient client = builder(CLIENT_SECRET).objectMapper(new ObjectMapper()).addInterceptor(recorder).build();

        // The plain mapper sends pageSize as null, which the server reads as below 1, so it
        // answers 400 INVALID_PARAMETER with an errMsg.
        MscSdkException e = assertThrows(MscSdkException.class,
                () -> client.device().searchDetails(new DeviceSearchRequest().pageNumber(1L)).execute());

        // Unlike the default mapper, a plain one writes nulls, and fails on the error's errMsg,
        // which ErrorResponse does not hold.
        assertTrue(recorder.bodies.get(1).contains("\"pageSize\":null"), recorder.bodies.get(1));
        assertFalse(e instanceof MscApiException);
    }

    @Test
    void httpLogLevelOverridesBasicAndCanBeChangedLater() {
        // Without httpLogLevel the logging interceptor runs at BASIC; setHttpLogLevel later
        // changes that same interceptor in place.
        assertEquals(Level.BASIC, builder(CLIENT_SECRET).build().getHttpLoggingInterceptor().getLevel());

        MscClient client = builder(CLIENT_SECRET).httpLogLevel(Level.HEADERS).build();
        assertEquals(Level.HEADERS, client.getHttpLoggingInterceptor().getLevel());

        client.setHttpLogLevel(Level.BODY);
        assertEquals(Level.BODY, client.getHttpLoggingInterceptor().getLevel());
    }

    @Test
    void defaultMapperReadsLongStringsIgnoresUnknownsOmitsNullsAndWritesRfc3339Dates() throws IOException {
        ObjectMapper mapper = builder(CLIENT_SECRET).build().getObjectMapper();

        // The quoted "7200" must become the Long 7200, and the unknown scope field must be skipped
        // rather than fail the read.
        OauthTokenResponse token = mapper.readValue("{\"expires_in\":\"7200\",\"scope\":\"all\"}", OauthTokenResponse.class);

        assertEquals(7200L, token.getExpiresIn());
        // A null pageSize is omitted, and Date(0) is written in UTC with milliseconds and a +00:00
        // offset.
        assertEquals("{\"pageNumber\":1}", mapper.writeValueAsString(new DeviceSearchRequest().pageNumber(1L)));
        assertEquals("\"1970-01-01T00:00:00.000+00:00\"", mapper.writeValueAsString(new Date(0)));
    }
}
