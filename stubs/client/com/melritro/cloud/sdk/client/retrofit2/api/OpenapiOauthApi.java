// Stand-in for the generated OpenAPI client's API, which cannot be had here.
package com.melritro.cloud.sdk.client.retrofit2.api;

import com.melritro.cloud.sdk.client.model.GenericResponseBodyOauthTokenResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OpenapiOauthApi {

    /**
     * Retrofit leaves a null field out of the form, so each grant sends only its own fields.
     */
    @FormUrlEncoded
    @POST("openapi/v1/oauth/token")
    Call<GenericResponseBodyOauthTokenResponse> getOauthToken(@Field("grant_type") String grantType,
                                                              @Field("client_id") String clientId,
                                                              @Field("client_secret") String clientSecret,
                                                              @Field("refresh_token") String refreshToken);

}
