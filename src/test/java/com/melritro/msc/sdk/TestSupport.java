/*
 * Shares one MscCloudStandInServer per test class, started before the first test and stopped after
 * the last, so tokens issued in one test stay valid on the server in the next.
 */
package com.melritro.msc.sdk;

import com.melritro.cloud.sdk.client.model.DeviceSearchRequest;
import com.melritro.msc.sdk.config.Credentials;
import com.melritro.msc.sdk.server.MscCloudStandInServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in server on a free loopback port for each test class that extends this, and
 * builds clients for it as a caller would.
 */
public abstract class TestSupport {

    private static final String CLIENT_ID = "test-id";
    public static final String CLIENT_SECRET = "test-secret";

    private static MscCloudStandInServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, read back through getPort(); access tokens
        // last 7200 seconds and three devices are served.
        server = new MscCloudStandInServer(0, CLIENT_ID, CLIENT_SECRET, 7200, 3).start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The secret is a parameter so tests can pass a wrong one or null; the id always matches the
     * server's.
     */
    public static MscClient.Builder builder(final String clientSecret) {
        return MscClient.builder()
                .endpoint("http://127.0.0.1:" + server.getPort() + "/")
                .credentials(new Credentials(CLIENT_ID, clientSecret));
    }

    public static DeviceSearchRequest firstPage() {
        return new DeviceSearchRequest().pageNumber(1L).pageSize(2L);
    }

    /**
     * Keeps each request that passes it, with its body as text.
     */
    public static final class Recorder implements Interceptor {

        public final List<Request> requests = new ArrayList<>();
        public final List<String> bodies = new ArrayList<>();

        @Override
        public @Nonnull Response intercept(@Nonnull final Chain chain) throws IOException {
            // The body is copied into a buffer before the call proceeds; a request without a body
            // is logged as an empty string.
            Buffer body = new Buffer();
            if (chain.request().body() != null) {
                chain.request().body().writeTo(body);
            }
            requests.add(chain.request());
            bodies.add(body.readUtf8());
            return chain.proceed(chain.request());
        }
    }
}
