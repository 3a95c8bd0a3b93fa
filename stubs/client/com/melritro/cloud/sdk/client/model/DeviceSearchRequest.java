// Stand-in for the generated OpenAPI client's model, which cannot be had here.
package com.melritro.cloud.sdk.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a device search, sent as JSON with the page to return.
 */
public class DeviceSearchRequest {

    @JsonProperty("pageNumber")
    private Long pageNumber;

    @JsonProperty("pageSize")
    private Long pageSize;

    public DeviceSearchRequest pageNumber(final Long pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public DeviceSearchRequest pageSize(final Long pageSize) {
        this.pageSize = pageSize;
        return this;
    }

}
