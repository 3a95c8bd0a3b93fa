package com.melritro.msc.sdk.error;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Response;

@Slf4j
@RequiredArgsConstructor
public class ErrorResponseHandlingInterceptor implements IErrorResponseHandlingInterceptor {

    private final ObjectMapper objectMapper;

    @Override
    public @Nonnull Response intercept(@Nonnull Interceptor.Chain chain) {
        Response response;
        try {
            response = chain.proceed(chain.request());
        } catch (Exception e) {
            // Any failure, including IOException, is rethrown unchecked as MscSdkException.
            throw new MscSdkException("OkHttpClient chain proceeding failed.", e);
        }

        if (!response.isSuccessful()) {
            String responseString = null;
            ErrorResponse responseBody = null;
            if (response.body() != null) {
                try {
                    // Reading the body consumes it; the raw text is kept for the exception
                    // message.
                    responseString = response.body().string();
                    // OkHttp gives an empty body where the server sent none: nothing to parse.
                    responseBody = responseString.isEmpty() ? null : objectMapper.readValue(responseString, ErrorResponse.class);
                } catch (JsonParseException e) {
                    // A body that is not JSON, such as a gateway's plain text, is no structured
                    // error: only its status and raw text are kept below.
                } catch (Exception e) {
                    // A failed read, or JSON that the mapper cannot bind to ErrorResponse, ends here
                    // as MscSdkException, not MscApiException.
                    throw new MscSdkException("OkHttpClient chain proceeding failed.", e);
                }
            }

            // A structured error needs a parsed body with an errCode. Otherwise only the status
            // and raw text are kept, and the text is empty when there was no body.
            if (responseBody != null && responseBody.getErrCode() != null) {
                throw new MscApiException(responseString, responseBody, response.code());
            }

            throw new MscApiException(responseString, response.code());
        }
        return response;
    }
}
