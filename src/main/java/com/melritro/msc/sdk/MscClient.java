/*
 * Builds an HTTP client for the service API: a Builder collects settings, and the constructor
 * derives a JSON mapper, an OkHttp client and a Retrofit instance from them, in that order.
 * service() hands out cached Retrofit proxies. The default OkHttp chain runs an auth interceptor,
 * an error-response interceptor and an SLF4J logging interceptor. A caller-supplied client,
 * interceptor list, mapper or converter-factory list replaces the matching default.
 */
package com.melritro.msc.sdk;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.melritro.cloud.sdk.client.model.DeviceSearchRequest;
import com.melritro.cloud.sdk.client.retrofit2.RFC3339DateFormat;
import com.melritro.cloud.sdk.client.retrofit2.api.OpenapiDeviceApi;
import com.melritro.cloud.sdk.client.retrofit2.api.OpenapiOauthApi;
import com.melritro.cloud.sdk.client.retrofit2.api.OpenapiRpsApi;
import com.melritro.msc.sdk.auth.IAuthInterceptor;
import com.melritro.msc.sdk.auth.ITokenStore;
import com.melritro.msc.sdk.config.AuthConfiguration;
import com.melritro.msc.sdk.config.Config;
import com.melritro.msc.sdk.config.ConverterFactoryConfiguration;
import com.melritro.msc.sdk.config.Credentials;
import com.melritro.msc.sdk.error.ErrorResponseHandlingInterceptor;
import com.melritro.msc.sdk.error.IErrorResponseHandlingInterceptor;
import com.melritro.msc.sdk.error.MscSdkException;
import com.melritro.msc.sdk.utils.LongStringNumberDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.openapitools.jackson.nullable.JsonNullableModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class MscClient {

    private static final Logger log = LoggerFactory.getLogger(MscClient.class);

    private final OkHttpClient httpClient;

    private final Retrofit retrofit;

    private final ObjectMapper objectMapper;

    private final Config config;

    /**
     * Logs through this class's SLF4J logger at info level, but only when the default interceptor
     * chain is built.
     */
    private final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(log::info);

    /**
     * Holds one lazily created Retrofit proxy per service interface; computeIfAbsent on the
     * concurrent map makes that hold across threads.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private HttpLoggingInterceptor.Level httpLogLevel = HttpLoggingInterceptor.Level.BASIC;

    /**
     * Order matters: the default error interceptor needs the mapper, and Retrofit needs the HTTP
     * client. The default auth interceptor receives this client while retrofit is still
     * unassigned.
     */
    public MscClient(final Builder builder) {
        this.config = builder.config;
        this.objectMapper = initObjectMapper(builder);
        this.httpClient = initHttpClient(builder);
        this.retrofit = initRetrofit(builder);
    }

    /**
     * Creates the proxy with Retrofit on first request and returns the cached one afterwards. The
     * unchecked cast holds because each entry is keyed by the interface its proxy implements.
     */
    @SuppressWarnings("unchecked")
    public <T> T service(final Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, key -> retrofit.create(serviceClass));
    }

    public OpenapiDeviceApi device() {
        return service(OpenapiDeviceApi.class);
    }

    public OpenapiRpsApi rps() {
        return service(OpenapiRpsApi.class);
    }

    public OpenapiOauthApi auth() {
        return service(OpenapiOauthApi.class);
    }

    /**
     * Synchronously fetches page 1, with page size 1, of device search details. The response is
     * discarded, so a problem shows only if execute() or an interceptor throws.
     */
    public void test() throws IOException, MscSdkException {
        device().searchDetails(new DeviceSearchRequest().pageNumber(1L).pageSize(1L)).execute();
    }

    /**
     * Updates both the recorded level and the live interceptor, so later requests use the new
     * level. It has no visible effect when a caller-supplied client or interceptor list left the
     * logging interceptor out.
     */
    public void setHttpLogLevel(final HttpLoggingInterceptor.Level httpLogLevel) {
        this.httpLogLevel = Objects.requireNonNull(httpLogLevel, "httpLogLevel == null");
        this.httpLoggingInterceptor.setLevel(httpLogLevel);
    }

    /**
     * A caller-supplied mapper is used unchanged, so none of the settings below apply to it.
     */
    private ObjectMapper initObjectMapper(final Builder builder) {
        if (builder.objectMapper != null) {
            return builder.objectMapper;
        }
        // On write, the default mapper omits null fields, writes enums by toString() and writes
        // dates as RFC 3339 strings rather than timestamps. On read, it ignores unknown
        // properties, disables scalar coercion and reads enums by toString(). java.time and
        // JsonNullable types get their modules.
        SimpleModule deserializerModule = new SimpleModule();
        // Every Long value is read through LongStringNumberDeserializer instead of the Jackson
        // default.
        deserializerModule.addDeserializer(Long.class, new LongStringNumberDeserializer());
        // @formatter:off
        return JsonMapper.builder()
                .serializationInclusion(JsonInclude.Include.NON_NULL) // exclude null properties
                .configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
                .enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
                .defaultDateFormat(new RFC3339DateFormat())
                .addModule(deserializerModule)
                .addModule(new JavaTimeModule())
                .addModule(new JsonNullableModule())
                .build();
        // @formatter:on
    }

    private Retrofit initRetrofit(final Builder builder) {
        // Retrofit rejects an endpoint that is not a valid URL or whose path does not end in '/',
        // and construction fails.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(builder.getConfig().getEndpoint())
                .client(httpClient);
        // The defaults are built from this client's mapper and stored back into the builder, so a
        // later build() from the same builder reuses them.
        if (builder.converterFactories == null) {
            builder.converterFactories = ConverterFactoryConfiguration.converterFactories(objectMapper);
        }
        // Retrofit uses the first factory that handles a type, so this base list takes precedence
        // over factories from addConverterFactory.
        builder.converterFactories.forEach(retrofitBuilder::addConverterFactory);
        builder.addedConverterFactories.forEach(retrofitBuilder::addConverterFactory);
        return retrofitBuilder.build();
    }

    private OkHttpClient initHttpClient(final Builder builder) {
        // A caller-supplied client is returned as is, with no default or added interceptors and no
        // log level applied.
        if (builder.getHttpClient() != null) {
            return builder.httpClient;
        }
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // The defaults are built only when no list was given, and the result is stored back into
        // the builder. A caller list replaces all three defaults, and then the builder's log level
        // is unused.
        if (builder.interceptors == null) {
            builder.interceptors = new ArrayList<>();
            // A custom auth interceptor replaces the token-based one, and the token store is then
            // not used here.
            if (builder.authInterceptor != null) {
                builder.interceptors.add(builder.authInterceptor);
            } else {
                builder.interceptors.add(AuthConfiguration.tokenCredentialAuthInterceptor(this, builder.tokenStore));
            }
            if (builder.errorResponseHandlingInterceptor != null) {
                builder.interceptors.add(builder.errorResponseHandlingInterceptor);
            } else {
                builder.interceptors.add(new ErrorResponseHandlingInterceptor(objectMapper));
            }
            if (builder.httpLogLevel != null) {
                this.httpLogLevel = builder.httpLogLevel;
            }
            this.httpLoggingInterceptor.level(httpLogLevel);
            // OkHttp runs interceptors in insertion order: auth, then error handling, then
            // logging, then any added with addInterceptor. The log therefore shows the request
            // after auth changed it, and the response before error handling sees it.
            builder.interceptors.add(httpLoggingInterceptor);
        }
        builder.interceptors.forEach(httpClientBuilder::addInterceptor);
        builder.addedInterceptors.forEach(httpClientBuilder::addInterceptor);
        return httpClientBuilder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset fields select the defaults built in the init methods. The list setters replace
     * defaults, while the add methods append after them.
     */
    public static class Builder {

        // @formatter:off
        @Nonnull
        private Config config;
        private IAuthInterceptor authInterceptor;
        private IErrorResponseHandlingInterceptor errorResponseHandlingInterceptor;
        private ITokenStore tokenStore;
        private OkHttpClient httpClient;
        private List<Interceptor> interceptors;
        private final List<Interceptor> addedInterceptors = new ArrayList<>();
        private List<Converter.Factory> converterFactories;
        private final List<Converter.Factory> addedConverterFactories = new ArrayList<>();
        private ObjectMapper objectMapper;
        private HttpLoggingInterceptor.Level httpLogLevel;
        // @formatter:on

        public Builder() {
            config = new Config();
        }

        public Builder endpoint(final String endpoint) {
            Objects.requireNonNull(endpoint, "endpoint == null");
            config.setEndpoint(endpoint);
            return this;

        }

        public Builder credentials(final Credentials credentials) {
            Objects.requireNonNull(credentials, "credentials == null");
            this.config.setCredentials(credentials);
            return this;
        }

        public Builder tokenStore(final ITokenStore tokenStore) {
            this.tokenStore = Objects.requireNonNull(tokenStore, "tokenStore == null");
            return this;
        }

        public Builder authInterceptor(final IAuthInterceptor authInterceptor) {
            this.authInterceptor = Objects.requireNonNull(authInterceptor, "authInterceptor == null");
            return this;
        }

        public Builder errorResponseHandlingInterceptor(final IErrorResponseHandlingInterceptor errorResponseHandlingInterceptor) {
            this.errorResponseHandlingInterceptor = Objects.requireNonNull(errorResponseHandlingInterceptor, "errorResponseHandlingInterceptor == null");
            return this;
        }

        public Builder httpClient(final OkHttpClient httpClient) {
            this.httpClient = Objects.requireNonNull(httpClient, "httpClient == null");
            return this;
        }

        /**
         * Replaces the whole Config, discarding any endpoint or credentials set earlier, so call
         * it before those methods.
         */
        public Builder config(final Config config) {
            this.config = Objects.requireNonNull(config, "config == null");
            return this;
        }

        /**
         * Drops the default auth, error and logging interceptors entirely.
         */
        public Builder interceptors(final List<Interceptor> interceptors) {
            this.interceptors = Objects.requireNonNull(interceptors, "interceptors == null");
            return this;
        }

        public Builder converterFactories(final List<Converter.Factory> converterFactories) {
            this.converterFactories = Objects.requireNonNull(converterFactories, "converterFactories == null");
            return this;
        }

        public Builder addInterceptor(final Interceptor interceptor) {
            this.addedInterceptors.add(Objects.requireNonNull(interceptor, "interceptor == null"));
            return this;
        }

        public Builder addConverterFactory(final Converter.Factory converterFactory) {
            this.addedConverterFactories.add(Objects.requireNonNull(converterFactory, "converterFactory == null"));
            return this;
        }

        public Builder objectMapper(final ObjectMapper objectMapper) {
            this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper == null");
            return this;
        }

        public Builder httpLogLevel(final HttpLoggingInterceptor.Level httpLogLevel) {
            this.httpLogLevel = Objects.requireNonNull(httpLogLevel, "httpLogLevel == null");
            return this;
        }

        /**
         * Each call makes a separate client with its own proxy cache and logging interceptor.
         */
        public MscClient build() {
            return new MscClient(this);
        }

        // @formatter:off
        @Nonnull
        public Config getConfig() { return this.config; }
        public IAuthInterceptor getAuthInterceptor() { return this.authInterceptor; }
        public IErrorResponseHandlingInterceptor getErrorResponseHandlingInterceptor() { return this.errorResponseHandlingInterceptor; }
        public ITokenStore getTokenStore() { return this.tokenStore; }
        public OkHttpClient getHttpClient() { return this.httpClient; }
        public List<Interceptor> getInterceptors() { return this.interceptors; }
        public List<Converter.Factory> getConverterFactories() { return this.converterFactories; }
        public ObjectMapper getObjectMapper() { return this.objectMapper; }
        public HttpLoggingInterceptor.Level getHttpLogLevel() { return this.httpLogLevel; }
        // @formatter:on

    }

    // @formatter:off
    public OkHttpClient getHttpClient() { return this.httpClient; }
    public Retrofit getRetrofit() { return this.retrofit; }
    public ObjectMapper getObjectMapper() { return this.objectMapper; }
    public Config getConfig() { return this.config; }
    /**
     * Changing this interceptor's level directly does not update httpLogLevel, so the two can then
     * differ.
     */
    public HttpLoggingInterceptor getHttpLoggingInterceptor() { return this.httpLoggingInterceptor; }
    public HttpLoggingInterceptor.Level getHttpLogLevel() { return this.httpLogLevel; }
    // @formatter:on

}
