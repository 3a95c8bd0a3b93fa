package com.melritro.msc.sdk.error;

import lombok.Data;

/**
 * The JSON body of an API error. Only a body with an errCode counts as a structured API error.
 */
@Data
public class ErrorResponse {

    private String errCode;

}
