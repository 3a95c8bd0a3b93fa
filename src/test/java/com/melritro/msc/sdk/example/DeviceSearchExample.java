/*
 * Builds a client from its three arguments and runs the check and the search in one try block, so
 * an API refusal from either step is reported the same way.
 */
package com.melritro.msc.sdk.example;

import com.melritro.cloud.sdk.client.model.DeviceSearchRequest;
import com.melritro.msc.sdk.MscClient;
import com.melritro.msc.sdk.config.Credentials;
import com.melritro.msc.sdk.error.MscApiException;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Checks the connection, then prints the first page of devices. Arguments: endpoint (ending in
 * "/"), client id, client secret.
 */
public class DeviceSearchExample {

    public static void main(final String[] args) throws IOException {
        MscClient client = MscClient.builder()
                .endpoint(args[0])
                .credentials(new Credentials(args[1], args[2]))
                .build();
        try {
            client.test();
            try (ResponseBody page = client.device().searchDetails(new DeviceSearchRequest().pageNumber(1L).pageSize(10L)).execute().body()) {
                System.out.println(page.string());
            }
        } catch (MscApiException e) {
            // errCode prints as null when the error body had none.
            System.out.println("The API refused: status " + e.getStatusCode() + ", errCode "
                    + (e.getErrorResponse() == null ? null : e.getErrorResponse().getErrCode()));
        }
    }

}
