/*
 * OkHttp interceptor type the client builder accepts for authentication.
 */
package com.melritro.msc.sdk.auth;

import okhttp3.Interceptor;

public interface IAuthInterceptor extends Interceptor {}
