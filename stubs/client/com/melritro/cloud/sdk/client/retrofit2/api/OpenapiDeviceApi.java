// Stand-in for the generated OpenAPI client's API, which cannot be had here.
package com.melritro.cloud.sdk.client.retrofit2.api;

import com.melritro.cloud.sdk.client.model.DeviceSearchRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface OpenapiDeviceApi {

    /**
     * Gives the raw JSON page, since nothing here reads a device model.
     */
    @POST("openapi/v1/devices/search/details")
    Call<ResponseBody> searchDetails(@Body DeviceSearchRequest deviceSearchRequest);

}
