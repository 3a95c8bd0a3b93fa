/*
 * Marker type for OkHttp interceptors that handle error responses.
 */
package com.melritro.msc.sdk.error;

import okhttp3.Interceptor;

public interface IErrorResponseHandlingInterceptor extends Interceptor {
}
