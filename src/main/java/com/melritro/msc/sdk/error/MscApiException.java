/*
 * Signals a failed API call, keeping the HTTP status and, when the error body was parsed, the
 * structured ErrorResponse.
 */
package com.melritro.msc.sdk.error;

public class MscApiException extends MscSdkException {

    /**
     * Transient, so Java serialization skips it and a deserialized exception reads it as null.
     */
    private final transient ErrorResponse errorResponse;

    private final int statusCode;

    public MscApiException(String message, Throwable cause) {
        super(message, cause);

        this.errorResponse = null;
        // -1 means no HTTP status is known, as when only a cause is given.
        this.statusCode = -1;
    }

    public MscApiException(Throwable cause) {
        super(cause);

        this.errorResponse = null;
        this.statusCode = -1;
    }

    public MscApiException(String message, int statusCode) {
        super(message);

        this.errorResponse = null;
        this.statusCode = statusCode;
    }

    public MscApiException(String message, ErrorResponse errorResponse, int statusCode) {
        super(message);

        this.errorResponse = errorResponse;
        this.statusCode = statusCode;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
